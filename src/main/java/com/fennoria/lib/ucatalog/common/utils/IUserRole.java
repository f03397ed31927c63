package com.fennoria.lib.ucatalog.common.utils;

/**
 * The role of the session's user (UcSession.getRole); the application's role object implements it.
 */
public interface IUserRole {
}
