package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * The server does not know the requested object (404).
 */
public class NotFoundException extends IOException {
}
