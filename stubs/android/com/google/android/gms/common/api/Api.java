// Stand-in for Google Play services' Api, which no reachable registry serves: a service a GoogleApiClient
// is built with (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
