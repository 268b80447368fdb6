/* Payment (PnSDKEntry: product, srvid, nonce, extra): order from the server, then Google billing
   with the receipt checked by the server, or WeChat / Alipay with the server's data. Paid:
   finishTransaction and the payment notice with its data; anything else: the notice with none. */
function fail(e) {
  PnSDK.log('delivery: ' + (e && e.message));
  PnSDK.send('notify', {notice: 'PnSDKPaymentNotification'});
  PnSDK.close();
}

// An unacknowledged purchase of this product (a re-order) is delivered instead of a new one.
function pending(productid) {
  var timeout = new Promise(function (resolve) { setTimeout(resolve, 10000); });
  return Promise.race([PnSDK.call('getPendingTransaction'), timeout]).then(function (r) {
    return r && r.productid === productid ? r : null;
  }, function () { return null; });
}

PnSDK.onEntry(function (type, a) {
  var productid = a.product || a.productid, jwt, order, currency;
  PnSDK.jwt().then(function (j) {
    jwt = j;
    return PnSDK.post('/api/order', {jwt: jwt, productid: productid, srvid: a.srvid, nonce: a.nonce, extra: a.extra || ''});
  }).then(function (o) {
    order = o;
    if (o.provider === 'weixin' || o.provider === 'alipay') {
      // Native ends this screen; the provider's answer comes back through its own helper.
      PnSDK.send('pay', {productid: productid, data: JSON.stringify(o)});
      return;
    }
    return PnSDK.call('getProduct', {productid: productid}).then(function (prod) {
      if (!prod) throw new Error('no such product');
      currency = prod.currency;
      return pending(productid);
    }).then(function (purchase) {
      return purchase || PnSDK.call('pay', {productid: productid, data: JSON.stringify({provider: 'google', orderid: order.orderid})});
    }).then(function (purchase) {
      if (!purchase || !purchase.purchasetoken) throw new Error('not paid');
      return PnSDK.post('/api/receipt', {
        jwt: jwt, orderid: order.orderid, productid: productid, transactionid: purchase.transactionid,
        receipt: purchase.receipt, purchasetoken: purchase.purchasetoken
      }).then(function (r) {
        PnSDK.send('finishTransaction', {
          productid: productid, purchasetoken: purchase.purchasetoken, transactionid: purchase.transactionid,
          price: r.price, currency: currency
        });
        PnSDK.send('notify', {notice: 'PnSDKPaymentNotification', data: JSON.stringify({
          productid: productid, nonce: r.nonce, orderid: r.orderid, transactionid: r.transactionid
        })});
        PnSDK.close();
      });
    });
  }).catch(fail);
});
