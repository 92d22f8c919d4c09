// What the Java side calls on the page; each prints what arrives.
function show(text) { document.getElementById('log').textContent += text + '\n'; }
message.onmessage = function (text) { show('message: ' + text); };
action.onresult = function (code, text) { show('result ' + code + ': ' + text); };
function getVersion(text) { show('version: ' + text); }
