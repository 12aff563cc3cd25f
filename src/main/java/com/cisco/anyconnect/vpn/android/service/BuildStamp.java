package com.cisco.anyconnect.vpn.android.service;

/**
 =============================================================================
 * Build stamp.
 =============================================================================
 */
public class BuildStamp
{
    /*
     =========================================================================
     * Constants  
     =========================================================================
     */
    /**
     * Debug build.
     */
    public static final boolean DEBUG_BUILD = false;

    /**
     * Build stamp. 
     */
    public static final String BUILDSTAMP = "Built on build-host.example by builder at Thu Nov  8 19:19:03 MST 2012"; // NOSONAR
}
