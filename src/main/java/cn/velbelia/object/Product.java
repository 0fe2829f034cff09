/*
 * Holds one product result. Its getters derive the display price, the image URLs, and server and
 * shop links from the raw fields. It is both Serializable and Parcelable; the Parcel read order
 * mirrors the write order field by field.
 */
package cn.velbelia.object;

import android.os.Parcel;
import android.os.Parcelable;

import cn.velbelia.util.VelbeliaConfig;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Product implements Serializable, Parcelable {

	/**
	 * A fixed id, so Java serialization does not fall back to one computed from the class shape.
	 */
	private static final long serialVersionUID = 514777412655008430L;
	
	/**
	 * -1 marks an unset id, matching getMainImageId's value when there is no image.
	 */
	private int id = -1;	
	private String url = null;
	private String price = null;
	private Image mainImage = null;
	private List<Image> thumbImgs = null;
	private String title = null;
	
	private String preId = null;
	private int salesData = 0;
	private int shopRank = 0;
	private String seller = null;
	private String location = null;
	private int commentCount = 0;
	private boolean isTmall = false;
	private String groupId = null;
	private String imgUrl = null;
	private String mlsId = null;
	private double faceScore = 0;
	private String tbId = null;
	private String specialPrice = null;
	private String goUrl = null;
	private String pageUrl = null;
	
	
	public Product() {
	}
	
	public Product(int id, String url, String title, String price, Image mainImage, List<Image> thumbImgs, 
					String preId, int salesData, int shopRank, String seller, String location, int commentCount, 
					boolean isTmall, String groupId, String imgUrl, String mlsId,double faceScore,String tbId,String specialPrice) {
		this.id = id;
		this.url = url;		
		this.price = price;
		this.title = title;
		this.mainImage = mainImage;
		this.thumbImgs = thumbImgs;
		
		this.preId = preId;
		this.salesData = salesData;
		this.shopRank = shopRank;
		this.seller = seller;
		this.location = location;
		this.commentCount = commentCount;
		this.groupId = groupId;
		this.isTmall = isTmall;
		this.imgUrl = imgUrl;
		this.mlsId = mlsId;
		this.faceScore =faceScore;
		this.tbId = tbId;
		this.specialPrice = specialPrice;
	}

	
	/**
	 * A non-empty specialPrice above 1 takes precedence over price, and the result has its
	 * decimals cut off. Examples: special "59.8" → "59"; special "0.5" with price "129.90" →
	 * "129"; both missing or empty → "". A non-numeric specialPrice makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	public String getPrice() {
		if(specialPrice!=null&&!specialPrice.equals("")) {
			if(Double.parseDouble(specialPrice)>1)
				return price2int(specialPrice);
			else if(price!=null)
				return price2int(price);
		}
		if(price!=null&&!price.equals("")) {
			return price2int(price);
		}
		return "";
	}
	
	/**
	 * Returns 0.0 when getPrice yields "" or parsing fails for any reason.
	 */
	public Double getPriceNum() {
		Double priceNum = 0.0;
		try{
		 priceNum = Double.parseDouble(getPrice());
		}catch(Exception e) {}
		return priceNum;
	}

	/**
	 * Truncates at the first '.', with no rounding: "99.99" → "99", ".5" → "". Input without a dot
	 * is returned unchanged.
	 */
	private String price2int(String price) {
        String n_price = "";
		if(price.indexOf(".")!=-1) {
            if(price!=null&&!price.equals("")) {
                n_price = price.substring(0, price.indexOf("."));
            }
			price = n_price;
        }
		return price;
	}
	
	public int getMainImageId() {
		return mainImage==null?-1:mainImage.getId();
	}
	public String getMainImageUrl() {
		return mainImage==null?"":mainImage.getUrl();
	}
	
	/**
	 * tbId is preferred over url, and url is appended without encoding. The goUrl field is
	 * overwritten on every call.
	 */
	public String getGoUrl() {
		if(getTbId()!=null)
			goUrl = VelbeliaConfig.getHttpHostName() + "/go?id="+getTbId();
		else
			goUrl = VelbeliaConfig.getHttpHostName() + "/go?url="+getUrl();
		return goUrl;
	}
	
	/**
	 * The source type selects the base request, and the fixed query options and the URL-encoded
	 * title are then appended. Any unmatched type searches by groupId. The result is also stored
	 * in pageUrl.
	 */
	public String getPageUrl(int sourceType) {
		switch (sourceType) {
		case VelbeliaConfig.TYPE_MGJ:
			pageUrl = VelbeliaConfig.getHttpHostName()+"/s?detailUrl=http://www.mogujie.com/note/"+getMlsId();
			break;
		case VelbeliaConfig.TYPE_MLS:
			pageUrl = VelbeliaConfig.getHttpHostName()+"/s?detailUrl=http://www.meilishuo.com/share/"+getMlsId();
			break;
		case VelbeliaConfig.TYPE_LOOK:
			pageUrl = VelbeliaConfig.getHttpHostName()+"/s?id="+getPreId();
			break;
		case VelbeliaConfig.TYPE_NPJ:
			pageUrl = VelbeliaConfig.getHttpHostName()+"/s?detailUrl=http://item.taobao.com/item.htm?id="+getTbId();
			break;
		default:
			pageUrl = VelbeliaConfig.getHttpHostName()+"/s?imageId="+getGroupId();
			break;
		}
		pageUrl += "&detail=1&type=json&thumb=1&mobile=android";
		try {
			pageUrl += "&keyword="+URLEncoder.encode(getTitle(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return pageUrl;
	}
	
	public String getTbId() {
		return tbId;
	}

	public double getFaceScore() {
		return faceScore;
	}

	
	public String getMlsId() {
		return mlsId;
	}

	public String getImgUrl() {
		// Fallback chain: the main image URL, then imgUrl, then the product url. Each candidate is
		// skipped when null or empty.
		return mainImage!=null&&StringUtils.isNotEmpty(mainImage.getUrl())? mainImage.getUrl():(StringUtils.isNotEmpty(imgUrl)? imgUrl:url);
	}
	
	public String getSmallImgUrl() {
		return mainImage!=null&&StringUtils.isNotEmpty(mainImage.getSmallUrl())? mainImage.getSmallUrl():(StringUtils.isNotEmpty(imgUrl)? imgUrl:url);
	}
	
	public String getBigImgUrl() {
		// Unlike the other image getters, this returns null when no big URL exists instead of
		// falling back.
		return mainImage!=null&&StringUtils.isNotEmpty(mainImage.getBigUrl())? mainImage.getBigUrl():null;
	}

	public void useBackupImgUrl() {
		if(mainImage!=null) 
		{
			// Replaces the main image URL with its thumb URL, so later getImgUrl calls return the
			// thumb.
			mainImage.setUrl(mainImage.getThumbUrl());
		}	
	}
	
	public String getGroupId() {
		return groupId;
	}

	public boolean getIsTmall() {
		return isTmall;
	}
	
	public boolean getIsJD() {
		// A plain substring test on the product url.
		return url!=null?url.contains("jd.com"):false;
	}
	
	public int getCommentCount() {
		return commentCount;
	}

	public int getSalesData() {
		return salesData;
	}
	
	public int getShopRank() {
		return shopRank;
	}

	public String getSeller() {
		return seller;
	}

	public String getLocation() {
		return location;
	}

	public String getPreId() {
		return preId;
	}

	public int getId() {
		return id;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getTaobaoUrl() {
		return url!=null&&url.matches("([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)") && tbId!=null?(isTmall?"http://m.tmall.com/i"+tbId+".htm":"http://m.taobao.com/i"+tbId+".htm"):url;
	}
	
	public String getTitle() {
		return title;
	}

	public Image getMainImage() {
		return mainImage;
	}

	public List<Image> getThumbImgs() {
		return thumbImgs;
	}
	
	public void setThumbImgs(List<Image> images) {
		thumbImgs = images;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}

	public void setImage(Image image) {
		this.mainImage = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPreId(String preId) {
		this.preId = preId;
	}

	public void setSalesData(int salesData) {
		this.salesData = salesData;
	}

	public void setShopRank(int shopRank) {
		this.shopRank = shopRank;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setTmall(boolean isTmall) {
		this.isTmall = isTmall;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setMlsId(String mlsId) {
		this.mlsId = mlsId;
	}

	public void setFaceScore(double faceScore) {
		this.faceScore = faceScore;
	}

	public void setTbId(String tbId) {
		this.tbId = tbId;
	}
	
	public void setSpecialPrice(String specialPrice) {
		this.specialPrice = specialPrice;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// The order, starting with preId, differs from the field order and must match the private
		// constructor. goUrl and pageUrl are not written; their getters recompute them.
		out.writeString(preId);
		out.writeInt(id);
		out.writeString(url);
		out.writeString(price);
		out.writeParcelable(mainImage, flag);
		out.writeList(thumbImgs);
		out.writeString(title);
		out.writeInt(salesData);
		out.writeInt(shopRank);
		out.writeString(seller);
		out.writeString(location);
		out.writeInt(commentCount);
		// Written as a boxed value, so the reader must read it back with readValue.
		out.writeValue(isTmall);
		out.writeString(groupId);
		out.writeString(imgUrl);
		out.writeString(mlsId);
		out.writeDouble(faceScore);
		out.writeString(tbId);
		out.writeString(specialPrice);
	}
	
	private Product(Parcel in) {
		preId = in.readString();
		id = in.readInt();
		url = in.readString();
		price = in.readString();
		mainImage = in.readParcelable(Image.class.getClassLoader());
		// Image's class loader is passed so the list elements written by writeList can be rebuilt.
		thumbImgs = in.readArrayList(Image.class.getClassLoader());
		title = in.readString();
		salesData = in.readInt();
		shopRank = in.readInt();
		seller = in.readString();
		location = in.readString();
		
		commentCount = in.readInt();
		// readValue returns the Boolean written above, which is unboxed into the primitive field.
		isTmall = (Boolean) in.readValue(Boolean.class.getClassLoader());
		groupId = in.readString();
		imgUrl = in.readString();
		mlsId = in.readString();
		faceScore = in.readDouble();
		tbId = in.readString();
		specialPrice = in.readString();
	}
	
	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
	
}
