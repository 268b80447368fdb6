/* Store review: four or five stars open the store; fewer go to the server as a report. */
var args = {};
PnSDK.onEntry(function (type, a) { args = a; });

function rate(stars) {
  if (stars >= 4) {
    PnSDK.send('storereview');
    PnSDK.close();
    return;
  }
  PnSDK.jwt().then(function (jwt) {
    return PnSDK.post('/api/report', {jwt: jwt || '', type: 'review', stars: stars, srvid: args.srvid, extra: args.extra});
  }).catch(function (e) { PnSDK.log('storereview: ' + e.message); }).then(PnSDK.close);
}

for (var i = 1; i <= 5; i++) {
  var b = document.createElement('button');
  b.textContent = i + '★';
  b.onclick = rate.bind(null, i);
  PnSDK.$('stars').appendChild(b);
}
PnSDK.$('later').onclick = PnSDK.close;
