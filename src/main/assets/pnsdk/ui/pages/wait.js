/* Wait page (PnSDKEntry: msg, seconds): shows the message, closes itself after the seconds. */
PnSDK.onEntry(function (type, a) {
  if (a.msg) PnSDK.$('msg').textContent = PnSDK.t(a.msg);
  if (a.seconds > 0) setTimeout(PnSDK.close, a.seconds * 1000);
});
