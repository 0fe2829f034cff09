/*
 * Holds one advertised app's name, apk, icon, count and description, and implements Parcelable so
 * it can be passed in intents and bundles.
 */
package cn.velbelia.object;

import android.os.Parcel;
import android.os.Parcelable;

public class AdApp implements Parcelable
{

	private String name, apk, icon, desc;
	private int count;

	public AdApp(String name, String apk, String icon, int count, String desc)
	{
		super();
		this.name = name;
		this.apk = apk;
		this.icon = icon;
		this.count = count;
		this.desc = desc;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(name);
		out.writeString(apk);
		out.writeString(icon);
		out.writeInt(count);
		out.writeString(desc);
	}

	/**
	 * Reads in exactly the order writeToParcel wrote; it is reached only through CREATOR.
	 */
	private AdApp(Parcel in)
	{
		name = in.readString();
		apk = in.readString();
		icon = in.readString();
		count = in.readInt();
		desc = in.readString();
	}

	/**
	 * Android's Parcelable mechanism looks up this static field to rebuild instances.
	 */
	public static final Parcelable.Creator<AdApp> CREATOR = new Parcelable.Creator<AdApp>()
	{
		public AdApp createFromParcel(Parcel in)
		{
			return new AdApp(in);
		}

		public AdApp[] newArray(int size)
		{
			return new AdApp[size];
		}
	};

	public String getName()
	{
		return name;
	}

	public String getApk()
	{
		return apk;
	}

	public String getIcon()
	{
		return icon;
	}

	public int getCount()
	{
		return count;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setApk(String apk)
	{
		this.apk = apk;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

}
