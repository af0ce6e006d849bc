package io.confluent.rbacapi.stubs;

import io.confluent.security.auth.store.cache.DefaultAuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Arrays;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/*
    A stub class for initializing the object AuthCache;
    used to perform pseudo-authorization.
    Here adds 3 initial 'default' role bindings:
    1. alice with ClusterAdmin
    2. bob with DeveloperRead
    3. bob with ResourceOwner,
    each bound in the stub cluster scope with one literal resource pattern
 */
public class StubAuthCache extends DefaultAuthCache {

    /**
     * This is the same literal as StubRbacApiApplication.STUB_CLUSTER. The two are separate
     * constants, so change both together.
     */
    public static final Scope STUB_ROOT_SCOPE = Scope.kafkaClusterScope("StubMetadataClusterId");

    public StubAuthCache(RbacRoles rbacRoles) {
        // The bindings are added only after super has rooted the cache at the stub scope, and
        // every binding below is keyed on that scope.
        super(rbacRoles, STUB_ROOT_SCOPE);

        // Principal names use the same spelling and case as the users in
        // StubAuthenticateCallbackHandler.
        put(new RoleBindingKey(new KafkaPrincipal("User", "Alice"), "ClusterAdmin",
                STUB_ROOT_SCOPE),
                new RoleBindingValue(Arrays.asList(new ResourcePattern("Topic", "topicA",
                        PatternType.LITERAL))));

        put(new RoleBindingKey(new KafkaPrincipal("User", "Bob"), "DeveloperRead", STUB_ROOT_SCOPE),
                new RoleBindingValue(Arrays.asList(new ResourcePattern("Cluster", "clusterId",
                        PatternType.LITERAL))));

        put(new RoleBindingKey(new KafkaPrincipal("User", "Bob"), "ResourceOwner", STUB_ROOT_SCOPE),
                new RoleBindingValue(Arrays.asList(new ResourcePattern("TransactionalId", "txnId",
                        PatternType.LITERAL))));
    }
}
