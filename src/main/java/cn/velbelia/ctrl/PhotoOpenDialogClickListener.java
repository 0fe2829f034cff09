package cn.velbelia.ctrl;

/**
 * Gets the choice made in PhotoOpenDialog: take a new photo or pick one from the gallery.
 */
public interface PhotoOpenDialogClickListener {

	public void pickPhoto();

	public void takePhoto();
}
