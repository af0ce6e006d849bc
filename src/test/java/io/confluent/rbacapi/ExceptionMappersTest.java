/*
 * Checks that each REST exception mapper turns a given exception into the expected HTTP status and
 * ErrorResponse body. The mappers are built once in a static setUp and shared by every test.
 * TestNG data providers feed in Jersey client errors, Jersey parameter errors, Kafka API errors
 * (both bare and wrapped in ExecutionException) and Jackson failures raised by real
 * deserialization. Tests read the ErrorResponse either by casting the entity or, for the Kafka
 * mappers, through a JSON round trip, and assert status, message, type, error code and the errors
 * array.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJerseyExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.utils.MdsJsonUtil;
import io.confluent.rest.RestConfig;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.glassfish.jersey.server.ParamException;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExceptionMappersTest {

    /**
     * The mappers are static so the BeforeClass method can assign them once for the whole class.
     */
    private static MdsUncaughtExceptionMapper mdsUncaughtExceptionMapper;
    private static TimeoutExceptionMapper timeoutExceptionMapper;

    private static Mds400ExceptionMapper mds400ExceptionMapper;

    private static MdsJacksonProcessingErrorMapper mdsJacksonProcessingErrorMapper;
    private static MdsJacksonParseErrorMapper mdsJacksonParseErrorMapper;

    private static KafkaApiExceptionMapper kafkaApiExceptionMapper;
    private static KafkaExecutionExceptionMapper kafkaExecutionExceptionMapper;
    private static MdsJerseyExceptionMapper mdsJerseyExceptionMapper;

    @BeforeClass
    public static void setUp() {
        // This must be built before the Kafka execution mapper below, which takes this same
        // instance as a constructor argument.
        mdsUncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
        timeoutExceptionMapper = new TimeoutExceptionMapper();
        mds400ExceptionMapper = new Mds400ExceptionMapper();

        mdsJerseyExceptionMapper = new MdsJerseyExceptionMapper();

        mdsJacksonParseErrorMapper = new MdsJacksonParseErrorMapper();

        mdsJacksonProcessingErrorMapper = new MdsJacksonProcessingErrorMapper();

        // Each Kafka mapper gets its own RestConfig built only from the base definitions, so
        // default settings apply.
        kafkaApiExceptionMapper = new KafkaApiExceptionMapper(new RestConfig(RestConfig.baseConfigDef()));
        kafkaExecutionExceptionMapper = new KafkaExecutionExceptionMapper(new RestConfig(RestConfig.baseConfigDef()), mdsUncaughtExceptionMapper);

    }




    @Test
    public void testTimeoutException() {
        // A TimeoutException with no message still yields the fixed "Server Timeout" text.
        Response response = timeoutExceptionMapper.toResponse(new TimeoutException());
        assertNotNull(response);
        assertEquals(500, response.getStatus());
        ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
        assertEquals(500, errorResponse.status.intValue());
        assertEquals("Server Timeout", errorResponse.message);

        assertNull("Kafka error_code should be null", errorResponse.errorCode);
        assertNull("errors sub array should be null", errorResponse.errors);
    }


    @Test
    public void testUncaughtException() {
        // The exception's own message is not echoed; the body carries only the fixed "Server
        // Error" text, which the exact equality below enforces.
        Response response = mdsUncaughtExceptionMapper.toResponse(new RuntimeException("Expected Test Exception"));
        assertNotNull(response);
        assertEquals(500, response.getStatus());
        ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
        assertEquals(500, errorResponse.status.intValue());
        assertEquals("Server Error", errorResponse.message);

        assertNull("Kafka error_code should be null", errorResponse.errorCode);
        assertNull("errors sub array should be null", errorResponse.errors);
    }

    @DataProvider
    public static Object [][] jerseyExceptions() {
        return new Object [] [] {
                { Response.Status.BAD_REQUEST,  "PANTS", new BadRequestException("PANTS")},
                { Response.Status.FORBIDDEN, "PANTS", new ForbiddenException("PANTS") },
                { Response.Status.NOT_ACCEPTABLE, "PANTS", new NotAcceptableException("PANTS")},
                { Response.Status.NOT_FOUND, "PANTS", new NotFoundException("PANTS")},
                { Response.Status.UNSUPPORTED_MEDIA_TYPE, "PANTS", new NotSupportedException("PANTS")},
                { Response.Status.METHOD_NOT_ALLOWED, "Method Not Allowed", new NotAllowedException("PANTS")},
                { Response.Status.UNAUTHORIZED, "Unauthorized", new NotAuthorizedException("PANTS")}
        };
    }
    /**
     * Testing Jersey Exceptions.
     */
    @Test (dataProvider = "jerseyExceptions")
    public void testJerseyExceptions(Response.Status expectedStatus, String expectedMessage, ClientErrorException exception) {
        //when
        Response response = mds400ExceptionMapper.toResponse(exception);
        //then
        assertNotNull(response);
        // Every row goes through the 400 mapper, not only the 400 ones, and the status must match
        // the exception's own; for example, NotFoundException must give 404 here.
        assertEquals(expectedStatus.getStatusCode(), response.getStatus());
        ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
        assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
        // contains only requires the expected text to appear somewhere in the message.
        assertTrue(errorResponse.message.contains(expectedMessage));

        assertNull("Kafka error_code should be null", errorResponse.errorCode);
        assertNull("errors sub array should be null", errorResponse.errors);

    }

    @DataProvider
    public static Object [][] paramExceptions(){
        // Each parameter exception is built with a bare cause and an empty parameter name and
        // default value; every kind is expected to give 400 and "Invalid Parameter", whatever the
        // parameter's source.
        return new Object [] [] {
                {Response.Status.BAD_REQUEST, "Invalid Parameter",  new ParamException.QueryParamException(new Exception(), "","")},
                {Response.Status.BAD_REQUEST, "Invalid Parameter",  new ParamException.PathParamException(new Exception(), "","")},
                {Response.Status.BAD_REQUEST, "Invalid Parameter",  new ParamException.CookieParamException(new Exception(), "","")},
                {Response.Status.BAD_REQUEST, "Invalid Parameter",  new ParamException.FormParamException(new Exception(), "","")},
                {Response.Status.BAD_REQUEST, "Invalid Parameter",  new ParamException.MatrixParamException(new Exception(), "","")},
                {Response.Status.BAD_REQUEST, "Invalid Parameter",  new ParamException.HeaderParamException(new Exception(), "","")}
        };

    }

    @Test (dataProvider = "paramExceptions")
    public void testParamExceptions(Response.Status expectedStatus, String expectedMessage,  ParamException exception){
        //when
        Response response = mdsJerseyExceptionMapper.toResponse(exception);
        //then
        assertNotNull(response);
        assertEquals(expectedStatus.getStatusCode(), response.getStatus());
        ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
        assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
        assertTrue(errorResponse.message.contains(expectedMessage));

    }


    @DataProvider
    public static Object[][] kafkaApiExceptions() {
        // The columns are HTTP status, Kafka error code, message substring and exception. Each
        // error code begins with its status digits: for example, FORBIDDEN is 403 and its code is
        // 40301, while UnknownServerException maps to 400 with 40002.
        return new Object[][]{
                { Response.Status.UNAUTHORIZED, 40101, "PANTS", new AuthenticationException("PANTS")},
                { Response.Status.FORBIDDEN, 40301, "PANTS", new AuthorizationException("PANTS")},
                { Response.Status.SERVICE_UNAVAILABLE, 50302, "PANTS", new BrokerNotAvailableException("PANTS")},
                { Response.Status.BAD_REQUEST, 40002, "PANTS", new UnknownServerException("PANTS")},
                { Response.Status.NOT_FOUND, 40403, "PANTS", new UnknownTopicOrPartitionException("PANTS")}
        };
    }

    @Test (dataProvider = "kafkaApiExceptions")
    public void testKafkaApiExceptions(Response.Status expectedStatus, int expectedErrorCode, String expectedMessage, ApiException exception) throws IOException {
        //when
        Response response = kafkaApiExceptionMapper.toResponse(exception);
        //then
        assertNotNull(response);
        assertEquals(expectedStatus.getStatusCode(), response.getStatus());
        // The entity is serialized to JSON and read back into ErrorResponse, so the checks depend
        // on the JSON field names rather than on the entity's Java class.
        String errorJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorJsonStr, new TypeReference<ErrorResponse>(){});

        assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
        assertTrue(errorResponse.message.contains(expectedMessage));
        assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
        assertNull("errors sub array should be null", errorResponse.errors);
    }

    @Test (dataProvider = "kafkaApiExceptions")
    public void testWrappedKafkaExecutionExceptions(Response.Status expectedStatus, int expectedErrorCode, String expectedMessage, ApiException exception) throws IOException {
        //wrap the Kafka exception in an ExecutionException.
        ExecutionException ee = new ExecutionException("Shoes", exception);
        //when
        Response response = kafkaExecutionExceptionMapper.toResponse(ee);
        //then
        assertNotNull(response);
        assertEquals(expectedStatus.getStatusCode(), response.getStatus());
        String errorJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorJsonStr , new TypeReference<ErrorResponse>(){});

        assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
        assertTrue(errorResponse.message.contains(expectedMessage));
        assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
        assertNull("errors sub array should be null", errorResponse.errors);

    }

    @DataProvider
    public static Object[][] jacksonProcessingExceptions() {
        // Each row pairs the expected exception class name with a JacksonThrower that raises it
        // when called, so the exception occurs inside the test's try block and not while TestNG
        // builds the rows.
        return new Object[][] {
                new Object[] { JsonParseException.class.getCanonicalName(),
                    new JacksonThrower() {
                        @Override
                        public void throwException() throws IOException {
                            // After the field name, the parser finds a closing brace instead of a
                            // colon, which is a JsonParseException.
                            MdsJsonUtil.deserializeJavason("{ 'PANTS' }", new TypeReference<Map>(){});

                        }
                    }
                },
                new Object[] {UnrecognizedPropertyException.class.getCanonicalName(),
                    new JacksonThrower() {
                        @Override
                        public void throwException() throws IOException {
                            // This input is well-formed, but Scope is expected to reject the
                            // unknown PANTS property with UnrecognizedPropertyException.
                            MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES' }", new TypeReference<Scope>(){});
                        }
                    }
                },
                new Object[] {JsonEOFException.class.getCanonicalName(),
                    new JacksonThrower() {
                        @Override
                        public void throwException() throws IOException {
                            // The closing brace is missing, so the input ends mid-object and the
                            // parser raises JsonEOFException.
                            MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES'" , new TypeReference<Scope>(){});
                        }
                    }
                }
        };
    }

    @Test(dataProvider = "jacksonProcessingExceptions")
    public void testJacksonProcessingExceptions(String expectedCanonicalClassName, final JacksonThrower jacksonThrower ) {
        try {
            jacksonThrower.throwException();
        }catch(JsonProcessingException jpe){
            //make sure that the correct parsing error was raised.
            assertEquals(expectedCanonicalClassName, jpe.getClass().getCanonicalName());
            //when
            Response response = mdsJacksonProcessingErrorMapper.toResponse(jpe);
            //then
            assertNotNull(response);
            assertEquals(400, response.getStatus());
            ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
            assertEquals(400, errorResponse.status.intValue());
            assertNotNull(errorResponse.message);
            assertFalse(errorResponse.message.isEmpty());
            // The type separates this mapper from the parse mapper, whose test expects "JSON
            // PARSING ERROR".
            assertEquals("JSON PROCESSING ERROR", errorResponse.type);

            assertNull("Kafka error_code should be null", errorResponse.errorCode);
            assertNull("errors sub array should be null", errorResponse.errors);
        }catch(IOException io1){
            fail("Should not actually catch an IOException");
        }
    }

    /**
     * Testing Parse Exceptions.
     */
    @Test
    public void testJacksonParseExceptions() {
        try {
            // There is no comma between the array and 'clusters', so the parser hits an unexpected
            // character there. The message check below looks for that phrase.
            MdsJsonUtil.deserializeJavason("{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'aaa' } }" ,
                    new TypeReference<Scope>(){});
        } catch(JsonParseException jpe){
            assertEquals(JsonParseException.class.getCanonicalName(), jpe.getClass().getCanonicalName());
            //when
            Response response = mdsJacksonParseErrorMapper.toResponse(jpe);
            //then
            assertNotNull(response);
            assertEquals(400, response.getStatus());
            ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
            assertEquals(400, errorResponse.status.intValue());
            assertTrue(errorResponse.message.contains("Unexpected character"));
            assertEquals("JSON PARSING ERROR", errorResponse.type);

            assertNull("Kafka error_code should be null", errorResponse.errorCode);
            assertNull("errors sub array should be null", errorResponse.errors);
        }catch (IOException io1){
            fail("Should not actually catch an IOException");
        }
    }

    /**
     * Lets a data-provider row carry code that throws a checked IOException, which a Runnable
     * could not declare.
     */
    public interface JacksonThrower {
        public void throwException() throws IOException ;
    }
}
