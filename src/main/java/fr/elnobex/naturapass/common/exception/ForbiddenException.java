package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * The server refused the request (403).
 */
public class ForbiddenException extends IOException {
}
