/*
 * Functional tests that start a stub RBAC API application once per class and send real HTTP
 * requests to its default advertised listener, checking that bad input comes back as a JSON error
 * body with the expected status, type and message. Each test writes its JSON body with single
 * quotes, swaps them for double quotes, sends it with the Apache fluent client, reads the whole
 * response entity into a string and maps it with MdsJsonUtil into ErrorResponse or
 * VisibilityResponse. The static application started in setUpBeforeClass is shared by every test
 * and must be running before any request is sent; tearDownAfterClass stops it. The invalid-scope
 * data provider feeds the same five bad scopes to the role-names, authorize and add-binding
 * endpoints.
 */
package io.confluent.rbacapi.test.functional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tngtech.java.junit.dataprovider.DataProvider;
import com.tngtech.java.junit.dataprovider.DataProviderRunner;
import com.tngtech.java.junit.dataprovider.UseDataProvider;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.stubs.StubApplicationUtil;
import io.confluent.rbacapi.utils.MdsConfigUtil;
import io.confluent.rbacapi.utils.MdsJsonUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(DataProviderRunner.class)
public class RbacStubsErrorsTest
{

    /**
     * As a class rule, JUnit creates this directory before the first test and deletes it after the
     * last, so it lives exactly as long as the shared stub application.
     */
    @ClassRule
    public static final TemporaryFolder tempFolder = new TemporaryFolder();

    /**
     * One stub application serves all tests in the class, so any state a test leaves on the server
     * is visible to the tests that run after it.
     */
    private static RbacApiApplication unit;


    /**
     * The string form of the JAX-RS client-error status family; the 404 and 415 tests expect the
     * error body's type field to equal it exactly.
     */
    public static final String CLIENT_ERROR = Response.Status.Family.CLIENT_ERROR.toString();
    /**
     * Role-names lookup for principal User:Bob on the stub's default listener; the
     * JSON-processing, JSON-parse, invalid-scope and content-type tests all POST their scope
     * bodies here.
     */
    public static final String ROLE_NAMES_ENDPOINT =
            MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/principals/User:Bob/roleNames";

    /**
     * Assigned once in the static block, so it is ready before any test uses it as the known-good
     * scope.
     */
    public static final String validScopeStr;

    static
    {
        // Becomes {"clusters":{"kafka-cluster":"StubMetadataClusterId"}}; single quotes keep the
        // literal readable without escaping every double quote.
        validScopeStr = "{ 'clusters' : {'kafka-cluster': 'StubMetadataClusterId' } }".replace("'", "\"");
    }


    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Don't bother with dummy token auth
        Map<String, String> params = new HashMap<>();
        // With token auth off, requests need no Authorization header, so every test below sends
        // plain unauthenticated requests.
        params.put("token.auth.enable", "false");
        // The stub must be created and started here, before any test runs, because every test
        // connects to its listener.
        unit = StubApplicationUtil.createStub(params);
        unit.start();

    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception
    {
        // Releases the stub's listener after the last test; unit is static, so this runs once for
        // the whole class.
        unit.stop();
    }

    /* *********************************************************************************************
    Optional Clusters
    ********************************************************************************************* */

    @Test
    public void verify_SupportForOptionalClusterVisiblityRequestParams() throws Throwable {

        // A single entry naming only a Kafka cluster, leaving out connect, schema-registry and
        // ksql clusters to show those keys are optional.
        String visibilityRequest = "[ {'kafka-cluster': 'KID'} ]";
        visibilityRequest = visibilityRequest.replace("'", "\"");

        // POSTs to User:Bob's visibility endpoint; no status is asserted here, the checks fall on
        // the returned body.
        org.apache.http.client.fluent.Response res =   Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/principals/User:Bob/visibility")
                .bodyString(visibilityRequest, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();

        // The entity is read as text so the raw body can be checked before mapping it; the
        // try-with-resources below closes the stream when done.
        InputStream inputStream = httpResponse.getEntity().getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            // Joins every line with the platform separator, so the string equals the body apart
            // from line endings.
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        // Checked on the raw text first, so a failure here shows the request id was not echoed
        // back at all, not that mapping failed.
        Assert.assertTrue(responseStr.contains("KID"));

        // The anonymous TypeReference subclass keeps the generic List<VisibilityResponse> type at
        // runtime so the mapper can build the list.
        List<VisibilityResponse> vrs = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<List<VisibilityResponse>>()
        {
        });

        Assert.assertNotNull(vrs);
        // One request entry gives exactly one response entry.
        Assert.assertEquals(1, vrs.size());

        VisibilityResponse vr = vrs.get(0);
        Assert.assertEquals("KID", vr.kafkaCluster.id);
        // KID is not a cluster the stub knows, so it is echoed back but reported as not visible.
        Assert.assertEquals(false, vr.kafkaCluster.visible);
        // Cluster kinds left out of the request come back as empty collections, which these checks
        // require to be non-null.
        Assert.assertTrue(vr.connectClusters.isEmpty());
        Assert.assertTrue(vr.schemaRegistryClusters.isEmpty());
        Assert.assertTrue(vr.ksqlClusters.isEmpty());
    }

    /* *********************************************************************************************
      Test Non-existent RS endpoint Error
    ********************************************************************************************* */

    @Test
    public void verifyError_NonExistentEndpoint() throws Throwable {

        // The body content does not matter; the path /security/1.0/pants matches no resource, so
        // routing fails before the body is read.
        String body = "[ {'pants': 'shoes'} ]";
        body = body.replace("'", "\"");

        org.apache.http.client.fluent.Response res =   Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/pants")
                .bodyString(body, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // An unknown path must give 404, not a 400 for the odd body.
        Assert.assertEquals(HttpStatus.SC_NOT_FOUND, httpStatus);

        HttpEntity httpEntity = httpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        // Exact match on the header value, so even an error body must be sent as application/json
        // with no charset parameter added.
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_NOT_FOUND, errorResponse .status.intValue());
        Assert.assertEquals(CLIENT_ERROR, errorResponse.type);
        // The message is matched by substring, so extra detail around "Not Found" still passes.
        Assert.assertTrue(errorResponse.message.contains("Not Found"));
    }

    /* *********************************************************************************************
    JSONProcessingExceptionMapper
********************************************************************************************* */

    @Test
    public void verifyError_JsonProcessingException() throws Throwable {

        // invalid json, missing '{' after clusters
        String inValidScope = "{ 'clusters' :   'kafka-cluster': 'StubMetadataClusterId' } }";
        // Quote swap gives {"clusters" : "kafka-cluster": ...}, where the value of clusters is a
        // string followed by a stray colon.
        inValidScope = inValidScope.replace("'", "\"");

        // Baseline: the valid scope must give 200 first, so the later 400 can be blamed on the
        // body and not on the endpoint or server.
        org.apache.http.client.fluent.Response res =   Request.Post(ROLE_NAMES_ENDPOINT)
                .bodyString(validScopeStr, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        Assert.assertEquals(HttpStatus.SC_OK, httpStatus);


        // Same endpoint and content type as the baseline; only the body differs.
        org.apache.http.client.fluent.Response invalidRes =   Request.Post(ROLE_NAMES_ENDPOINT)
                .bodyString(inValidScope, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse invalidHttpResponse = invalidRes.returnResponse();
        int invalidHttpStatus = invalidHttpResponse.getStatusLine().getStatusCode();
        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, invalidHttpStatus);;

        HttpEntity httpEntity = invalidHttpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, errorResponse .status.intValue());
        // The error type separates this processing-error case from the "JSON PARSING ERROR" case
        // below.
        Assert.assertEquals("JSON PROCESSING ERROR", errorResponse.type);
        // The message has to name the key involved, here kafka-cluster.
        Assert.assertTrue(errorResponse.message.contains("kafka-cluster"));
    }

    /* *********************************************************************************************
     JSONParseExceptionMapper
    ********************************************************************************************* */

    @Test
    public void verifyError_JsonParseException() throws Throwable {
        //scope element has bad json
        String inValidScope = "{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'StubMetadataClusterId' } }";
        // No comma between the path array and the clusters key, so the parser meets a quote where
        // it expects a comma or closing brace.
        inValidScope = inValidScope.replace("'", "\"");

        org.apache.http.client.fluent.Response res =   Request.Post(ROLE_NAMES_ENDPOINT)
                .bodyString(inValidScope, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // No baseline request here; a 400 is enough, since the type and message checks below pin
        // the cause.
        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, httpStatus);

        HttpEntity httpEntity = httpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, errorResponse.status.intValue());
        Assert.assertEquals("JSON PARSING ERROR", errorResponse.type);
        // The message is checked only for the phrase "Unexpected character", not for a position.
        Assert.assertTrue(errorResponse.message.contains("Unexpected character"));
    }

    /* *********************************************************************************************
     Test Invalid Scopes, they should be invalid for ANY POST or PUT scope value
    ********************************************************************************************* */

    @DataProvider
    public static Object[][] getInvalidScopes()
    {
        // Each row is {test name, text the error message must contain, scope with single quotes};
        // the first value only labels the case, and the quote swap is left to each test.
        return new Object[][]{
                {
                        "Scope has a Path",
                        "path",
                        "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'kafka-cluster': 'aaa' } }"
                },
                {
                        "Scope has invalid cluster key",
                        "invalid cluster key",
                        "{ 'clusters' : { 'pants-cluster' : 'pants', 'kafka-cluster': 'aaa' } }"
                },
                {
                        "Scope has empty string cluster value",
                        "blank",
                        "{ 'clusters' : { 'kafka-cluster': '' } }"
                },
                {
                        "Scope has blank cluster value",
                        "blank",
                        "{ 'clusters' : { 'kafka-cluster': '  ' } }"
                },
                {
                        "Scope has too many Clusters",
                        "cluster id keys",
                        "{ 'clusters' : { 'kafka-cluster': 'aaa', 'connect-cluster' : 'bbb', 'schema-registry-cluster' : 'ccc' } }"
                },
        };
    }

    /**
     * Runs once per data-provider row; every row must fail validation with 400 and type INVALID
     * REQUEST DATA, not a JSON parsing error, since each scope is well-formed JSON.
     */
    @Test
    @UseDataProvider("getInvalidScopes")
    public void verifyError_InvalidScope_RoleNames(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {
        // The provider stores single-quoted text, so the swap is done here before sending; the
        // scope is the whole request body for role names.
        inValidScope = inValidScope.replace("'", "\"");

        org.apache.http.client.fluent.Response res =   Request.Post(ROLE_NAMES_ENDPOINT)
                .bodyString(inValidScope, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, httpStatus);

        HttpEntity httpEntity = httpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, errorResponse .status.intValue());
        Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);
        // Substring match, for example "blank" covers both the empty and the whitespace-only
        // kafka-cluster rows.
        Assert.assertTrue(errorResponse.message.contains(expectedInErrorMessage));
    }


    /**
     * Same invalid scopes, now nested inside an authorize action, to show the check applies
     * wherever a scope appears.
     */
    @Test
    @UseDataProvider("getInvalidScopes")
    public void verifyError_InvalidScope_AuthorizeCall(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {



        // The raw single-quoted scope is spliced in before the swap, so one replace below converts
        // both the outer body and the nested scope.
        String authorizeJavason = "{" +
                "'userPrincipal': 'User:Bob', " +
                "'actions' : [ {'scope' : " + inValidScope + "," +
                "'resourceName':'Topic-Clicks'," +
                "'resourceType':'Topic'," +
                "'operation': 'TopicRead'}" +
                " ]}";
        authorizeJavason = authorizeJavason.replace("'", "\"");

        // The authorize endpoint takes a PUT, unlike the role-names and bindings endpoints which
        // take POST.
        org.apache.http.client.fluent.Response res =  Request.Put(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/authorize")
                .bodyString(authorizeJavason, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // The whole request is rejected with 400 for a bad scope in one action, rather than a
        // normal authorize result.
        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, httpStatus);

        HttpEntity httpEntity = httpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, errorResponse .status.intValue());
        Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);
        Assert.assertTrue(errorResponse.message.contains(expectedInErrorMessage));
    }

    /**
     * Same invalid scopes again, this time as the scope of a Developer role binding for User:Bob.
     */
    @Test
    @UseDataProvider("getInvalidScopes")
    public void verifyError_InvalidScope_AddResourceBinding(String testName, String expectedInErrorMessage, String inValidScope) throws Throwable {



        // The scope is spliced in with single quotes and the swap below converts the whole body at
        // once, as in the authorize test.
        String resourceRequestJavason = "{" +
                "'scope' : " + inValidScope + "," +
                "'resourcePatterns' : [{" +
                "   'name':'Topic-Clicks'," +
                "  'resourceType':'Topic'," +
                "  'patternType': 'LITERAL'" +
                "}] }";
        resourceRequestJavason = resourceRequestJavason.replace("'", "\"");

        org.apache.http.client.fluent.Response res =  Request.Post(MdsConfigUtil.DEFAULT_HTTP_ADVERTISED_LISTENER + "/security/1.0/principals/User:Bob/roles/Developer/bindings")
                .bodyString(resourceRequestJavason, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();

        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // A 400 here means the binding request was rejected for its scope, since the resource
        // pattern in the body stays the same for every row.
        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, httpStatus);

        HttpEntity httpEntity = httpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_BAD_REQUEST, errorResponse .status.intValue());
        Assert.assertEquals("INVALID REQUEST DATA", errorResponse.type);
        Assert.assertTrue(errorResponse.message.contains(expectedInErrorMessage));
    }



    /**
     * Checks that a body in a media type the endpoint does not accept gives 415 with a JSON error
     * body.
     */
    @Test
    public void verifyError_InvalidContentTypeException() throws Throwable {

        // Baseline: the same endpoint accepts the valid scope as JSON with 200, so the 415 below
        // comes only from the content type.
        org.apache.http.client.fluent.Response res =   Request.Post(ROLE_NAMES_ENDPOINT)
                .bodyString(validScopeStr, ContentType.APPLICATION_JSON)
                .execute();


        HttpResponse httpResponse = res.returnResponse();
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        Assert.assertEquals(HttpStatus.SC_OK, httpStatus);


        // The same scope written as XML and labelled application/xml; the endpoint accepts only
        // JSON.
        String xmlScope = "<clusters><kafka-cluster>StubMetadataClusterId</kafka-cluster></clusters> ";
        org.apache.http.client.fluent.Response xmlRes =   Request.Post(ROLE_NAMES_ENDPOINT)
                .bodyString(xmlScope, ContentType.APPLICATION_XML)
                .execute();


        HttpResponse xmlHttpResponse = xmlRes.returnResponse();
        int xmlHttpStatus = xmlHttpResponse.getStatusLine().getStatusCode();
        // 415 shows the request is refused on its Content-Type before any body is parsed.
        Assert.assertEquals(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, xmlHttpStatus);;

        HttpEntity httpEntity = xmlHttpResponse.getEntity();

        String returnedContentType = httpEntity.getContentType().getValue();
        // The error body is still JSON even though the request was XML.
        Assert.assertEquals("application/json", returnedContentType);


        InputStream inputStream = httpEntity.getContent();
        String responseStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream)))
        {
            responseStr = br.lines().collect(Collectors.joining(System.lineSeparator()));
        }

        ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(responseStr, new TypeReference<ErrorResponse>()
        {
        });

        Assert.assertEquals(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, errorResponse.status.intValue());
        // Like the 404 case, a 415 is typed by its status family, so the type is CLIENT_ERROR.
        Assert.assertEquals(CLIENT_ERROR, errorResponse.type);
        Assert.assertTrue(errorResponse.message.contains("Unsupported Media Type"));
    }
}
