/* SMS sign-in: phone, code from the server, sign in. */
var $ = PnSDK.$, extra = '';

PnSDK.onEntry(function (type, a) { extra = a.extra || ''; });

$('send').onclick = function () {
  PnSDK.post('/api/sms/code', {phone: $('phone').value.trim()}).then(function () {
    PnSDK.toast('SMS_SENT');
  }, function (e) { PnSDK.toast(e.status === 400 ? 'SMS_BAD_PHONE' : 'NETWORK_ERROR'); });
};

$('go').onclick = function () {
  PnSDK.post('/api/sms', {phone: $('phone').value.trim(), code: $('code').value.trim()}).then(function (ans) {
    PnSDK.signedIn(ans);
    PnSDK.close();
  }, function () { PnSDK.toast('LOGIN_FAILED'); });
};

$('back').onclick = function () {
  if (extra === 'bind') PnSDK.close(); else PnSDK.send('homepage');
};
