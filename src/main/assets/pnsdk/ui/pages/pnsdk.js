/* Shared by every page: native calls (PnSDKNative.Method, answered through PnSDK.resolvePromise),
   the PnSDKEntry hook the fragments call, the translation table (lang.js) and the server at the
   config's "host". */
var PnSDK = (function () {
  var seq = 0, waiting = {}, lang = 'en', entry = null, entryFn = null;

  function send(method, args) {
    var msg = {method: method};
    for (var k in args || {}) msg[k] = args[k];
    PnSDKNative.Method(JSON.stringify(msg));
  }

  // For the methods native answers: params, get, login, getProduct, pay, getPendingTransaction.
  function call(method, args) {
    return new Promise(function (resolve, reject) {
      var id = 'p' + (++seq), a = {promiseId: id};
      waiting[id] = {resolve: resolve, reject: reject};
      for (var k in args || {}) a[k] = args[k];
      send(method, a);
    });
  }

  function resolvePromise(ans) {
    var p = waiting[ans.promiseId];
    if (!p) return;
    delete waiting[ans.promiseId];
    if (ans.error) p.reject(new Error(String(ans.error))); else p.resolve(ans.result);
  }

  function t(key, args) {
    var text = (PnLang[lang] || {})[key] || key;
    return text.replace(/\{(\d+)\}/g, function (m, n) { return args && args[n] != null ? args[n] : m; });
  }

  // params from native, with the config (kept by PnApplication) parsed as cfg.
  var ready = call('params').then(function (p) {
    p = p || {};
    lang = /^(tw|zh)/i.test(p.l || p.syslang || '') ? 'tw' : 'en';
    return (p.config ? Promise.resolve(p.config) : call('get', {key: 'config', persistence: true}))
      .then(function (c) {
        p.cfg = typeof c === 'string' ? JSON.parse(c) : (c || {});
        var els = document.querySelectorAll('[data-t]');
        for (var i = 0; i < els.length; i++) {
          var text = t(els[i].getAttribute('data-t'));
          if (/INPUT|TEXTAREA/.test(els[i].tagName)) els[i].placeholder = text; else els[i].textContent = text;
        }
        return p;
      });
  });

  function post(path, data) {
    return ready.then(function (p) {
      return fetch(p.cfg.host + path, {method: 'POST', body: JSON.stringify(data)});
    }).then(function (r) {
      return r.json().then(function (j) {
        if (!r.ok) { var e = new Error(j.error || String(r.status)); e.status = r.status; throw e; }
        return j;
      });
    });
  }

  function jwt() {
    return call('get', {key: 'jwt', persistence: true});
  }

  function save(key, value, persistence) {
    send('save', {key: key, value: value, persistence: persistence});
  }

  // Signed in: jwt kept, privateSigned and the anti-addiction state in memory, then the notice.
  function signedIn(ans) {
    save('jwt', ans.jwt, true);
    save('privateSigned', 'true', false);
    save('privateAntiAStatus', ans.status, false);
    save('privateAntiaddiction', String(!!ans.antiaddiction), false);
    send('notify', {notice: 'PnSDKPassportNotification'});
    if (ans.status === 'restricted') {
      send('open', {url: new URL('antiaddiction.html?disable_fcm_dialog=1', location.href).href, target: '302'});
    }
  }

  function signedOut() {
    save('jwt', null, true);
    save('privateSigned', null, false);
    save('privateAntiAStatus', null, false);
    save('privateAntiaddiction', null, false);
  }

  window.PnSDKEntry = function (a, b) {
    entry = typeof a === 'string' ? [a, b || {}] : ['', a || {}];
    if (entryFn) { var f = entryFn; entryFn = null; ready.then(function (p) { f(entry[0], entry[1], p); }); }
  };

  // fn(type, args, params) once, when the fragment hands the page its arguments.
  function onEntry(fn) {
    if (entry) ready.then(function (p) { fn(entry[0], entry[1], p); }); else entryFn = fn;
  }

  return {
    send: send, call: call, resolvePromise: resolvePromise, t: t, post: post, jwt: jwt, save: save,
    signedIn: signedIn, signedOut: signedOut, onEntry: onEntry,
    ready: function (fn) { return ready.then(fn); },
    toast: function (key) { send('toast', {msg: key}); },
    log: function (msg) { send('log', {msg: String(msg)}); },
    close: function () { send('close'); },
    $: function (id) { return document.getElementById(id); }
  };
})();
