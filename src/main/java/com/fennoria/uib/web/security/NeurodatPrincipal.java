/*
 * Tomcat principal returned after a successful login, passing name, password and roles straight to
 * GenericPrincipal.
 */
package com.fennoria.uib.web.security;

import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;

public class NeurodatPrincipal extends GenericPrincipal {

    private static final long serialVersionUID = 1L;

    public NeurodatPrincipal(String name, String password, List<String> roles) {
        super(name, password, roles);
    }

}
