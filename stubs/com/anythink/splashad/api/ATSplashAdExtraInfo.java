// Stand-in for the AnyThink SDK's extra info on a closed splash.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
