package com.fennoria.soz.web;

import com.fennoria.lib.ucatalog.server.ejb.RelationManager;
import com.fennoria.lib.ucatalog.server.ejb.ValueManager;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.persistence.EntityManagerFactory;

/**
 * Builds the catalogue managers bound as "UcValueManagerRemote" and "UcRelationManagerRemote":
 * each lookup gets a manager on an EntityManager of its own, as an EntityManager is not thread-safe.
 */
public class ManagerFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
        EntityManagerFactory emf = (EntityManagerFactory) InitialContextManager.getInitialContext().lookup("entityManagerFactory");
        return "relation".equals(((Reference) obj).get("manager").getContent())
                ? new RelationManager(emf.createEntityManager())
                : new ValueManager(emf.createEntityManager());
    }
}
