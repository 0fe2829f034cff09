/*
 * Holds one product image: an id and up to five URLs, all set at construction; only url can change
 * later. It travels as a Serializable or as a Parcelable. For the Parcelable path, writeToParcel
 * and the private Parcel constructor handle the fields in the same order: id, then url, thumb,
 * small, big and large.
 */
package cn.velbelia.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One product image in its sizes; it can be passed both as a Serializable and as a Parcelable.
 */
public class Image implements Serializable, Parcelable {

	/**
	 * A fixed value keeps earlier serialized forms readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 3301574219062731522L;

	private int id = -1;
	private String url = null;
	private String thumbUrl = null;
	private String smallUrl = null;
	private String bigUrl = null;
	private String largeUrl = null;

	public Image(int id, String url) {
		this(id, url, null, null, null, null);
	}

	public Image(int id, String url, String thumbUrl, String smallUrl, String bigUrl, String largeUrl) {
		this.id = id;
		this.url = url;
		this.thumbUrl = thumbUrl;
		this.smallUrl = smallUrl;
		this.bigUrl = bigUrl;
		this.largeUrl = largeUrl;
	}

	/**
	 * The last path segment of url, without its query, e.g. "a/b/c.jpg?x=1" gives "c.jpg".
	 */
	public static String extractShortFileName(String url) {
		// url must not be null. A url without '/' comes back whole, since lastIndexOf gives -1 and
		// +1 gives 0. A url ending in '/' gives an empty string.
		String name = url;
		if (name.indexOf('?') != -1) {
			name = name.substring(0, name.indexOf('?'));
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public String getBigUrl() {
		return bigUrl;
	}

	/**
	 * Falls back to url when no large url is known.
	 */
	public String getLargeUrl() {
		// An empty largeUrl counts as missing, so "" also returns url.
		return largeUrl != null && largeUrl.length() > 0 ? largeUrl : url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(url);
		out.writeString(thumbUrl);
		out.writeString(smallUrl);
		out.writeString(bigUrl);
		out.writeString(largeUrl);
	}

	/**
	 * Java evaluates arguments left to right, so the reads follow writeToParcel's order. Adding a
	 * field means changing both places in step.
	 */
	private Image(Parcel in) {
		this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
