package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * The server could not be reached in time.
 */
public class NetworkTimeOutException extends IOException {
}
