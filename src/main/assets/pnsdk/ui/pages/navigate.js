/* PnSDKEntry('userCenter' | 'bugReport' | 'openService', args): the account with sign-out, a
   report form sent to the server, or the named service opened in place. */
var $ = PnSDK.$;

function payload(jwt) {
  var part = (jwt || '').split('.')[1] || '';
  try {
    return JSON.parse(decodeURIComponent(escape(atob(part.replace(/-/g, '+').replace(/_/g, '/')))));
  } catch (e) {
    return {};
  }
}

PnSDK.onEntry(function (type, a) {
  if (type === 'openService') {
    PnSDK.send('open', {url: a.name || a.url, target: '301'});
  } else if (type === 'bugReport') {
    $('report').hidden = false;
    $('send').onclick = function () {
      PnSDK.jwt().then(function (jwt) {
        var report = {jwt: jwt || '', type: 'bug', text: $('text').value};
        for (var k in a) if (!(k in report)) report[k] = a[k];
        return PnSDK.post('/api/report', report);
      }).then(function () {
        PnSDK.toast('REPORT_SENT');
        PnSDK.close();
      }, function () { PnSDK.toast('NETWORK_ERROR'); });
    };
  } else {
    PnSDK.jwt().then(function (jwt) {
      var info = payload(jwt);
      $('uid').textContent = info.uid || '-';
      $('provider').textContent = info.provider || '-';
      $('account').hidden = false;
    });
    $('signout').onclick = function () {
      PnSDK.send('logout');
      PnSDK.close();
    };
  }
});
