/* After a wechat, qq, taptap or atauth authorization (PnSDKEntry: provider, openid, extra). */
PnSDK.onEntry(function (type, a) {
  PnSDK.post('/api/provider', {provider: a.provider, openid: a.openid, extra: a.extra || ''}).then(function (ans) {
    PnSDK.signedIn(ans);
    PnSDK.close();
  }, function (e) {
    PnSDK.log('android_provider: ' + e.message);
    PnSDK.toast('LOGIN_FAILED');
    PnSDK.send('homepage');
  });
});
