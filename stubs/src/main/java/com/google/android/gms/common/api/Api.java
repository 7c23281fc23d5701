// Stand-in for the Google Play services class of the same name: names an API for GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
