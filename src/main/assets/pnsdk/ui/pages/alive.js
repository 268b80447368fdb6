/* Background page on foreground and every 120 s: tells the server the app is alive. */
PnSDK.ready(function (p) {
  return PnSDK.jwt().then(function (jwt) {
    return PnSDK.post('/api/alive', {jwt: jwt || '', deviceid: p.deviceid, guid: p.guid, appid: p.appid, channel: p.channel});
  });
}).catch(function (e) { PnSDK.log('alive: ' + e.message); });
