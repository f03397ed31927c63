/*
 * Builds IntervalManager, RelationManager and ValueManager on a Hibernate Session made with
 * java.lang.reflect.Proxy and checks that their read methods return what the session's queries
 * return. The session proxy hands out one query proxy from createQuery and null from every other
 * method, and the query proxy answers getResultList with the fixed rows.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtInterval;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.junit.jupiter.api.Test;

/**
 * The managers built on a Hibernate session read through that session. The session here finds
 * nothing and answers every query with the given rows.
 */
public class SessionConstructorTest {

    private static Session session(final List<?> rows) {
        final Object query = Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[] { Query.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Any other call, such as setting a parameter, returns the proxy itself,
                        // so chained calls stay on the same query until getResultList.
                        return method.getName().equals("getResultList") ? rows : proxy;
                    }
                });
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every other session method returns null, so a direct lookup by id finds
                        // nothing.
                        return method.getName().equals("createQuery") ? query : null;
                    }
                });
    }

    @Test
    public void intervalManagerReadsThroughTheSession() throws Exception {
        UcExtInterval interval = new UcExtInterval();
        assertEquals(Collections.singletonList(interval),
                new IntervalManager(session(Collections.singletonList(interval))).getAllIntervals());
    }

    @Test
    public void relationManagerReadsThroughTheSession() throws Exception {
        UcRelation relation = new UcRelation();
        // The argument 5 never reaches the stubbed rows, which are fixed in advance.
        assertEquals(Collections.singletonList(relation),
                new RelationManager(session(Collections.singletonList(relation))).getRelations(5));
    }

    @Test
    public void valueManagerReadsThroughTheSession() throws Exception {
        // With no rows from the query and null from the session, the value with id "1" is found by
        // neither path.
        assertNull(new ValueManager(session(Collections.emptyList())).getValue("1"));
    }
}
