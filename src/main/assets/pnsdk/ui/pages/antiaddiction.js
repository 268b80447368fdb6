/* Anti-addiction. In the background (every 120 s when privateAntiaddiction is "true"): asks the
   server and saves the status; a newly limited player gets this page as a notice
   (?disable_fcm_dialog), which keeps its close hidden and offers only to quit. */
var notice = location.search.indexOf('disable_fcm_dialog') >= 0;

PnSDK.ready(function (p) {
  if (notice) {
    PnSDK.$('notice').hidden = false;
    PnSDK.send('hideClose', {hidden: true});
    PnSDK.$('exit').onclick = function () { PnSDK.send('exit'); };
    return;
  }
  return PnSDK.jwt().then(function (jwt) {
    if (!jwt) return;
    return PnSDK.post('/api/antiaddiction', {jwt: jwt}).then(function (r) {
      PnSDK.save('privateAntiAStatus', r.status, false);
      if (r.status === 'restricted' && p.privateAntiAStatus !== 'restricted') {
        PnSDK.send('open', {url: location.href.split('?')[0] + '?disable_fcm_dialog=1', target: '302'});
      }
    });
  });
}).catch(function (e) { PnSDK.log('antiaddiction: ' + e.message); });
