// Stand-in for the share SDK: a share target, named by its class, and the content shared to it.
package cn.sharesdk.framework;

public abstract class Platform {
	public static final int ACTION_SHARE = 1;

	public String getName() {
		return getClass().getSimpleName();
	}

	public static class ShareParams {
		private String title;
		private String text;
		private String url;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
