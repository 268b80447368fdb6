/* Sign-in page: one button a provider of the config. Guest, facebook and google end here; wechat,
   qq, taptap and atauth go on in android_provider.html, sms in sms.html. */
var busy = false;

function signIn(provider, p) {
  if (busy) return;
  busy = true;
  var job;
  if (provider === 'guest') {
    job = PnSDK.post('/api/guest', {deviceid: p.deviceid, guid: p.guid});
  } else if (provider === 'facebook' || provider === 'google') {
    job = PnSDK.call('login', {provider: provider, extra: ''}).then(function (r) {
      if (!r || !r.openid) throw new Error('no authorization');
      return PnSDK.post('/api/provider', {provider: provider, openid: r.openid, idtoken: r.idtoken || ''});
    });
  } else {
    // Native answers here only when the authorization fails.
    PnSDK.call('login', {provider: provider, extra: ''}).then(function () { busy = false; });
    return;
  }
  job.then(function (ans) {
    PnSDK.signedIn(ans);
    PnSDK.close();
  }, function (e) {
    busy = false;
    PnSDK.log('main: ' + e.message);
    PnSDK.toast('LOGIN_FAILED');
  });
}

PnSDK.ready(function (p) {
  (p.cfg.providers || ['guest']).forEach(function (name) {
    if (name === 'atauth' && p.supportATAuth !== 'yes') return;
    var b = document.createElement('button');
    b.textContent = PnSDK.t('LOGIN_' + name.toUpperCase());
    b.onclick = function () { signIn(name, p); };
    PnSDK.$('providers').appendChild(b);
  });
});
