// Script of the design-pack templates of the stand-in backend server for the app (used by tests
// and runs). Reads the URL fragment (#issueID=..&storyID=..&storyOrder=..&tocID=..[&fontSize=..&mode=..])
// and shows the story it names: its text is the story.html the app writes into the story's folder
// of the issue (<issue folder>/<storyID>/story.html, two folders above this layout).
(function () {
  var params = {};
  location.hash.replace(/^#/, '').split('&').forEach(function (pair) {
    var i = pair.indexOf('=');
    if (i > 0) params[decodeURIComponent(pair.slice(0, i))] = decodeURIComponent(pair.slice(i + 1));
  });
  document.getElementById('title').textContent = 'Story ' + (params.storyID || '?');
  document.getElementById('meta').textContent = 'Issue ' + (params.issueID || '?') +
      ' \u00b7 contents ' + (params.tocID || '?') + ' \u00b7 story ' + (params.storyOrder || '?');
  if (params.storyID) {
    var request = new XMLHttpRequest();
    request.onload = function () {
      if (request.responseText) document.getElementById('body').innerHTML = request.responseText;
    };
    request.open('GET', '../../' + encodeURIComponent(params.storyID) + '/story.html');
    request.send();
  }
  if (params.fontSize) document.body.style.fontSize = (90 + 10 * parseInt(params.fontSize, 10)) + '%';
  if (params.mode === '1') document.body.className += ' night';
})();
