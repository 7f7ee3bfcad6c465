// Script of the design-pack templates of the stand-in backend server for the app (used by tests
// and runs). Reads the URL fragment (#issueID=..&storyID=..&storyOrder=..&tocID=..[&fontSize=..&mode=..])
// and shows the story it names; a page may define window.storyData = {title, body} to fill it in.
(function () {
  var params = {};
  location.hash.replace(/^#/, '').split('&').forEach(function (pair) {
    var i = pair.indexOf('=');
    if (i > 0) params[decodeURIComponent(pair.slice(0, i))] = decodeURIComponent(pair.slice(i + 1));
  });
  var data = window.storyData || {};
  document.getElementById('title').textContent = data.title || ('Story ' + (params.storyID || '?'));
  document.getElementById('meta').textContent = 'Issue ' + (params.issueID || '?') +
      ' \u00b7 contents ' + (params.tocID || '?') + ' \u00b7 story ' + (params.storyOrder || '?');
  if (data.body) document.getElementById('body').innerHTML = data.body;
  if (params.fontSize) document.body.style.fontSize = (90 + 10 * parseInt(params.fontSize, 10)) + '%';
  if (params.mode === '1') document.body.className += ' night';
})();
