package com.cisco.anyconnect.vpn.android.service;

/** Shows banners and credential prompts for the service. */
interface IPromptHandler {
    void BannerCB(String banner);
    void UserPromptCB(in ConnectPromptInfoParcel prompt);
    void CertBannerCB(String banner, in byte[] certDer, in String[] confirmReasons, boolean importAllowed);
    /** Intent that starts the handler's screen; may be null. */
    Intent GetStartIntent();
}
