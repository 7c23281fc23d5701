package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * The session was refused and could not be renewed (401).
 */
public class SessionExpiredException extends IOException {
}
