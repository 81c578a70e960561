// Makes a tap on an image in the page open it in the app (DocumentDetailActivity's "imagestool").
window.onload = function () {
	var imgs = document.getElementsByTagName('img');
	for (var i = 0; i < imgs.length; i++) {
		imgs[i].onclick = function () {
			// the app matches the picture by its file name (the page holds it in the channel folder)
			window.imagestool.showimages(this.src.substring(this.src.lastIndexOf('/') + 1));
		};
	}
};
