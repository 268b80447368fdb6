/* Background page after PnSDK.signOut: clears what the pages saved at sign-in. */
PnSDK.ready(PnSDK.signedOut);
