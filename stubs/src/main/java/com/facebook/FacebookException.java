// Stand-in for the Facebook SDK class of the same name: a sign-in or request failure.
package com.facebook;

public class FacebookException extends RuntimeException {
}
