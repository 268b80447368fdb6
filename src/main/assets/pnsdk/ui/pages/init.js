/* Background page at start and after sign-out: hands native the translation table, then restores
   the signed-in state when the server still accepts the saved token. */
PnSDK.ready(function () {
  PnSDK.send('tranlates', {json: JSON.stringify(PnLang)});
  return PnSDK.jwt().then(function (jwt) {
    if (!jwt) return;
    return PnSDK.post('/api/token', {jwt: jwt}).then(PnSDK.signedIn, function (e) {
      if (e.status === 401) PnSDK.signedOut();
      throw e;
    });
  });
}).catch(function (e) { PnSDK.log('init: ' + e.message); });
