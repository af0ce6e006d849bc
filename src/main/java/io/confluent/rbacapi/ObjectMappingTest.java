/*
 * Checks that the service's request, response, registry and feature types survive JSON mapping
 * through MdsJsonUtil. Most tests parse a literal string, assert on the resulting fields, then
 * serialize back and check substrings of the output. Every single-quoted input goes through
 * deserializeJavason. Text from toJson or toPrettyJson, and the one double-quoted literal, go
 * through deserializeJson. Several tests also fix null handling: absent lists come back empty, and
 * absent error fields are left out of the output.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.jackson.MdsObjectMapperProvider;
import io.confluent.rbacapi.services.MdsFeatures;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationGuidelines;
import io.confluent.rbacapi.services.RoleBindingProcessing.OperationsResult;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Test;

import utils.MdsJsonUtil;
import utils.ScopeBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ObjectMappingTest {
    @Test
    public void testScopeDoesNotContainPathWhenEmpty() throws IOException {
        final MdsScope testScope = ScopeBuilder.withKafka("KID").build();
        final String scopeJson = MdsJsonUtil.toPrettyJson(testScope);
        // This is a substring check on the whole pretty-printed text, so neither a key nor a value
        // may contain "path". The ID "KID" contains no such substring, so only a path field could
        // make this fail.
        assertFalse(scopeJson.contains("path"));
    }

    @Test
    public void testScopeDoesContainPathWhenThereIsData() throws IOException {
        // Besides the Kafka cluster, the scope gets two path entries, and the serialized text is
        // expected to mention path.
        final Scope testScopeWithPath = new Scope.Builder("path1", "path2").withKafkaCluster("KID").build();
        final String scopeJson = MdsJsonUtil.toPrettyJson(testScopeWithPath);
        assertTrue(scopeJson.contains("path"));
    }

    @Test
    public void testAuthorizeRequestJacksoning() throws IOException {
        final String javason = "{'userPrincipal': 'User:Bob', 'actions' : [ {" +
                "'scope' : { 'clusters': { 'kafka-cluster' : 'A' } }," +
                "'resourceName':'Topic-Clicks'," +
                "'resourceType':'Topic'," +
                "'operation': 'TopicRead'" +
                "} ]}";
        final AuthorizeRequest ar = MdsJsonUtil.deserializeJavason(javason, new TypeReference<AuthorizeRequest>() {});
        assertNotNull(ar);
        assertEquals("User:Bob", ar.userPrincipal);
        // A newly built ResourceType is compared, so this relies on ResourceType equality rather
        // than identity: the plain string "Topic" must map to an equal instance.
        assertEquals(new ResourceType("Topic"), ar.actions.get(0).resourceType());
        // The nested clusters object becomes a map keyed by the hyphenated JSON name exactly as
        // written in the input.
        assertEquals("A", ar.actions.get(0).scope().clusters().get("kafka-cluster"));
        // Re-serializing the parsed request must carry the principal back into the text, proving
        // the field is written as well as read.
        final String json = MdsJsonUtil.toPrettyJson(ar);
        assertNotNull(json);
        assertTrue(json.contains("User:Bob"));
    }

    @Test
    public void testAuthorizeResultJacksoning() throws IOException {
        // Enum constants are written as their names, so the text holds ALLOWED and DENIED. The
        // index checks below show that list order survives the round trip.
        final String jsonStr = MdsJsonUtil.toPrettyJson(Arrays.asList(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED));
        assertNotNull(jsonStr);
        assertTrue(jsonStr.contains("ALLOWED"));
        assertTrue(jsonStr.contains("DENIED"));
        final List<AuthorizeResult> results = MdsJsonUtil.deserializeJson(jsonStr, new TypeReference<List<AuthorizeResult>>() {});
        assertNotNull(results);
        assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        assertEquals(AuthorizeResult.DENIED, results.get(1));
    }

    @Test
    public void testDietVisibilityRequest() throws IOException {
        // Only the Kafka cluster is given; the three other cluster lists are absent from the
        // input.
        final String javason = "{'kafka-cluster': 'KID'}";
        final VisibilityRequest vr = MdsJsonUtil.deserializeJavason(javason, new TypeReference<VisibilityRequest>() {});
        assertNotNull(vr);
        assertEquals("KID", vr.kafkaClusterId);
        // The absent lists come back empty rather than null. A null here would throw
        // NullPointerException from isEmpty and fail the test.
        assertTrue(vr.connectClusterIds.isEmpty());
        assertTrue(vr.schemaRegistryClusterIds.isEmpty());
        assertTrue(vr.ksqlClusterIds.isEmpty());

        final String json = MdsJsonUtil.toPrettyJson(vr);
        assertNotNull(json);
        assertTrue(json.contains("KID"));
        // Even when empty, the lists are written out under their hyphenated keys.
        assertTrue(json.contains("connect-clusters"));
        assertTrue(json.contains("schema-registry-clusters"));
        assertTrue(json.contains("ksql-clusters"));
    }

    @Test
    public void testWholeMilkVisibilityRequest() throws IOException {
        final String javason = "{'kafka-cluster': 'KID', " +
                " 'connect-clusters': [ 'C1' ], " +
                " 'schema-registry-clusters': [ 'S1' ], " +
                " 'ksql-clusters': [ 'K1' ]" +
                "}";
        final VisibilityRequest vr = MdsJsonUtil.deserializeJavason(javason, new TypeReference<VisibilityRequest>() {});
        assertNotNull(vr);
        assertEquals("KID", vr.kafkaClusterId);
        // Each list holds exactly one ID. Checking size 1 and then index 0 covers both the count
        // and the content of every list.
        assertEquals(1, vr.connectClusterIds.size());
        assertEquals("C1", vr.connectClusterIds.get(0));
        assertEquals(1, vr.schemaRegistryClusterIds.size());
        assertEquals("S1", vr.schemaRegistryClusterIds.get(0));
        assertEquals(1, vr.ksqlClusterIds.size());
        assertEquals("K1", vr.ksqlClusterIds.get(0));

        final String json = MdsJsonUtil.toPrettyJson(vr);
        assertNotNull(json);
        assertTrue(json.contains("KID"));
        assertTrue(json.contains("connect-clusters"));
        assertTrue(json.contains("C1"));
        assertTrue(json.contains("schema-registry-clusters"));
        assertTrue(json.contains("S1"));
        assertTrue(json.contains("ksql-clusters"));
        assertTrue(json.contains("K1"));
    }

    @Test
    public void testSmallErrorResponse() throws IOException {
        // status_code is given as the string '500', yet it must land in the numeric status field.
        final String javason = "{ 'status_code': '500', 'message': 'busted' }";
        final ErrorResponse er = MdsJsonUtil.deserializeJavason(javason, new TypeReference<ErrorResponse>() {});
        // The expected 500L is compared with the int from intValue, which is widened to long, so
        // the value 500 must match exactly.
        assertEquals(500L, er.status.intValue());
        assertEquals("busted", er.message);
        // Keys missing from the input leave type and errors null.
        assertNull(er.type);
        assertNull(er.errors);

        final String json = MdsJsonUtil.toPrettyJson(er);
        assertTrue(json.contains("500"));
        assertTrue(json.contains("busted"));
        // Null fields are dropped from the output entirely, so neither key name appears in the
        // text.
        assertFalse(json.contains("type"));
        assertFalse(json.contains("errors"));
    }

    @Test
    public void testBigErrorResponse() throws IOException {
        final String javason = "{ 'status_code': '400', " +
                "'message': 'Bad Request'," +
                "'type': 'Invalid Body'," +
                "'errors': [ " +
                "  { 'error_type': 'Invalid ResourceType',     'message' : 'Pants is not a valid ResourceType' }, " +
                " { 'error_type': 'Invalid Operation',     'message' : 'Launch is not a valid Operation' }" +
                "]" +
                "}";
        final ErrorResponse er = MdsJsonUtil.deserializeJavason(javason, new TypeReference<ErrorResponse>() {});
        assertEquals(400L, er.status.intValue());
        assertEquals("Bad Request", er.message);
        assertEquals("Invalid Body", er.type);
        assertNotNull(er.errors);
        // Both array entries map to nested error objects in input order, and the JSON key
        // error_type fills errorType.
        assertEquals(2, er.errors.size());
        assertEquals("Invalid ResourceType", er.errors.get(0).errorType);
        assertEquals("Invalid Operation", er.errors.get(1).errorType);
        assertEquals("Pants is not a valid ResourceType", er.errors.get(0).message);
        assertEquals("Launch is not a valid Operation", er.errors.get(1).message);

        // After the round trip, the text is checked for a piece of every populated field,
        // including both nested messages.
        final String json = MdsJsonUtil.toPrettyJson(er);
        assertTrue(json.contains("400"));
        assertTrue(json.contains("Bad Request"));
        assertTrue(json.contains("Invalid Body"));
        assertTrue(json.contains("Pants"));
        assertTrue(json.contains("Launch"));
    }

    @Test
    public void testGuidelinesPojoSimple() throws IOException {
        final String javason = "{ 'result' : 'ANY', " +
                "'resourcePatterns' : [ ]" +
                "}";
        final OperationGuidelines jacksonOG = MdsJsonUtil.deserializeJavason(javason, new TypeReference<OperationGuidelines>() {});
        // This relies on OperationGuidelines equality. An empty JSON array equals
        // Collections.emptyList() under the List equality contract, whatever list class the mapper
        // builds.
        assertEquals(new OperationGuidelines(OperationsResult.ANY, Collections.emptyList()), jacksonOG);
    }

    @Test
    public void testGuidelinesPojoComplex() throws IOException {
        final String javason = "{ " +
                " 'result' : 'SOME', " +
                "  'resourcePatterns' : [ " +
                "{ " +
                "     'resourceType' : 'Topic', " +
                "     'name' : 'rainbowroll', " +
                "     'patternType' : 'LITERAL' }, " +
                "{ " +
                " 'resourceType' : 'Topic', " +
                "     'name' : 'sushi', " +
                "     'patternType' : 'PREFIXED'}" +
                " ]" +
                "}";
        final OperationGuidelines jacksonOG = MdsJsonUtil.deserializeJavason(javason, new TypeReference<OperationGuidelines>() {});

        // The expected list follows input order because List equality compares element by element.
        // Each patternType string must map to the PatternType constant of the same name.
        final OperationGuidelines expected = new OperationGuidelines(OperationsResult.SOME,
                Arrays.asList(new ResourcePattern("Topic", "rainbowroll", PatternType.LITERAL),
                        new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)));
        org.testng.Assert.assertEquals(expected, jacksonOG);
    }

    @Test
    public void testListOfClusterInfos() throws IOException {
        final String javason = "[ " + //List of ClusterInfo
                "{ " + //ClusterInfo
                "   'clusterName' : 'theMdsKafkaCluster', " +
                "   'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ' } }, " +
                "   'hosts': [ " + //List of Servers
                "     { 'host': 'mds.example.com', 'port': 8090 }, " + //Server
                "     { 'host': '10.10.10.10', 'port': 8090 }" + //Server
                " ]" +
                "  }," +
                "{ " +//ClusterInfo
                "   'clusterName': 'theMdsConnectCluster', " +
                "   'scope': { 'clusters': { 'kafka-cluster': 'vBmKJkYpSNW+cRw0z4BrBQ', 'connect-cluster': 'default-name' } }, " +
                "   'hosts': [ { 'host': '10.5.5.5', 'port': 9000 } ]" +
                "}" +
                " ]";
        final List<ClusterInfo> serviceRegistry = MdsJsonUtil.deserializeJavason(javason, new TypeReference<List<ClusterInfo>>() {});
        // Collections.sort needs ClusterInfo to be Comparable and the returned list to be
        // modifiable. An unmodifiable list would throw UnsupportedOperationException here.
        Collections.sort(serviceRegistry);

        // The sorted list is serialized and parsed back. No field is compared, so the test passes
        // as long as no step throws.
        final String clusterRegStr = MdsJsonUtil.toJson(serviceRegistry);
        final List<ClusterInfo> cr2 = MdsJsonUtil.deserializeJson(clusterRegStr, new TypeReference<List<ClusterInfo>>() {});
    }

    /**
     * Parses and re-serializes a service registry with just one entry (a Connect cluster).
     *
     * @throws IOException
     */
    @Test
    public void testSingletonListClusterInfo() throws IOException {
        final String singletonClusterListStr = "[" +
                "{" +
                "\"clusterName\":\"theMdsConnectCluster\"," +
                "\"scope\":{" +
                "\"clusters\":{" +
                "\"kafka-cluster\":\"vBmKJkYpSNW+cRw0z4BrBQ\"," +
                "\"connect-cluster\":\"default-name\"" +
                "}" +
                "}," +
                "\"hosts\":[" +
                "{" +
                "\"host\":\"10.5.5.5\"," +
                "\"port\":9000" +
                "}]" +
                "}" +
                "]";

        // The input is standard double-quoted JSON, so it goes straight to deserializeJson.
        final List<ClusterInfo> cr = MdsJsonUtil.deserializeJson(singletonClusterListStr, new TypeReference<List<ClusterInfo>>() {
        });
        final String clusterRegStr = MdsJsonUtil.toJson(cr);
        // As in the list test above, the round trip only has to complete without an exception; the
        // parsed result is not inspected.
        final List<ClusterInfo> cr2 = MdsJsonUtil.deserializeJson(clusterRegStr, new TypeReference<List<ClusterInfo>>() {});

    }

    @Test
    public void testFeaturesInfo() throws IOException {
        // Baseline features are loaded with the mapper from MdsObjectMapperProvider. The check
        // that follows requires that no feature key starts with config.
        final MdsFeatures mdsFeatures = MdsFeatures.loadBaselineFeatures(MdsObjectMapperProvider.getObjectMapper());
        org.testng.Assert.assertFalse(mdsFeatures.getFeatures().keySet().stream().anyMatch(key -> key.startsWith("config.")));
        // Each mark call is expected to set one feature flag. The checks below read those flags
        // only after a JSON round trip, so they also show the flags survive serialization.
        mdsFeatures.markBasicAuthEnabled();
        mdsFeatures.markTokenValidationEnabled();
        mdsFeatures.markTokenGenerationEnabled();
        final String mdsFeaturesStr = MdsJsonUtil.toJson(mdsFeatures);
        final MdsFeatures mdsFeatures2 = MdsJsonUtil.deserializeJson(mdsFeaturesStr, new TypeReference<MdsFeatures>() {});

        Map<String, Boolean> features = mdsFeatures2.getFeatures();
        // features.get returns a Boolean that is unboxed for assertTrue. A key missing after the
        // round trip would throw NullPointerException instead of failing an assertion.
        org.testng.Assert.assertTrue(features.get("token.validation.1.enabled"));
        org.testng.Assert.assertTrue(features.get("token.generation.1.enabled"));
        org.testng.Assert.assertTrue(features.get("basic.auth.1.enabled"));
    }

    @Test
    public void testValidPatternType() throws IOException {
        final String validResourcePattern = "{" +
                "      'resourceType' : 'Topic', " +
                "     'name' : 'rainbowroll', " +
                "     'patternType' : 'LITERAL' }";
        final ResourcePattern ar = MdsJsonUtil.deserializeJavason(validResourcePattern, new TypeReference<ResourcePattern>() {});
        // The name and the LITERAL pattern type are read back, and the resource type prints as the
        // same string it was given.
        assertEquals(ar.name(),"rainbowroll");
        assertEquals(ar.patternType(), PatternType.LITERAL);
        assertEquals(ar.resourceType().toString(), "Topic");
    }

    @Test
    public void testInvalidPatternType() throws IOException {
        final String badResourcePattern = "{" +
                "      'resourceType' : 'Topic', " +
                "     'name' : 'rainbowroll', " +
                "     'patternType' : 'LITERALs' }";
        // If no IOException is thrown, the fail after the call ends the test.
        try {
            // LITERALs is not a PatternType constant, so parsing must fail with an IOException.
            final ResourcePattern pattern = MdsJsonUtil.deserializeJavason(badResourcePattern, new TypeReference<ResourcePattern>() {});
            org.testng.Assert.fail("Invalid pattern type was accepted");
        } catch (IOException e) {
            // The check depends on the exact wording Invalid Pattern Type in the parser's error
            // message. Changing that text breaks this test.
            org.testng.Assert.assertTrue(e.getMessage().contains("Invalid Pattern Type"));
        }
    }
}
