// Captcha веб-приложения GeliOS: отдаётся ресурсом captcha (captcha?script), выполняется в браузере.
// Подключение: <script src="captcha?script"></script>; в форме - <div class="captcha"></div>.
// Captcha.init(form) вставляет в него картинку с кодом (captcha?image&fvid=...), поле "captcha"
// и скрытое поле "fvid"; код хранится в сессии, сервер проверяет его CaptchaResource.validate(request).
// Captcha.check(form, callback) спрашивает сервер (captcha?validate&fvid=...&captcha=...)
// и вызывает callback(true|false); неверный код сервер забывает, поэтому картинка обновляется.
var Captcha = (function () {
	var base = (document.currentScript ? document.currentScript.src : 'captcha').replace(/\?.*$/, '');

	// идентификатор картинки: не короче 32 символов
	function newId() {
		var s = '';
		while (s.length < 32)
			s += Math.random().toString(16).substring(2);
		return s;
	}

	function field(form, name, type) {
		var e = form.elements[name];
		if (!e) {
			e = document.createElement('input');
			e.type = type;
			e.name = name;
		}
		return e;
	}

	// новая картинка и пустое поле кода
	function refresh(form) {
		var id = newId();
		form.elements.fvid.value = id;
		form.elements.captcha.value = '';
		form.querySelector('img.captcha').src = base + '?image&fvid=' + id;
	}

	function init(form) {
		var box = form.querySelector('.captcha') || form;
		var img = document.createElement('img');
		img.className = 'captcha';
		img.title = 'Другая картинка';
		img.onclick = function () { refresh(form); };
		box.appendChild(img);
		box.appendChild(field(form, 'fvid', 'hidden'));
		box.appendChild(field(form, 'captcha', 'text'));
		refresh(form);
	}

	function check(form, callback) {
		var x = new XMLHttpRequest();
		x.open('GET', base + '?validate&fvid=' + encodeURIComponent(form.elements.fvid.value)
			+ '&captcha=' + encodeURIComponent(form.elements.captcha.value));
		x.onload = function () {
			var ok = x.status == 200 && x.responseText == 'true';
			if (!ok)
				refresh(form);
			callback(ok);
		};
		x.send();
	}

	return { init: init, refresh: refresh, check: check };
})();
