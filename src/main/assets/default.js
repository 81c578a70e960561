// Makes a tap on an image in the page open it in the app (DocumentDetailActivity's "imagestool").
window.onload = function () {
	var imgs = document.getElementsByTagName('img');
	for (var i = 0; i < imgs.length; i++) {
		imgs[i].onclick = function () {
			window.imagestool.showimages(this.src);
		};
	}
};
