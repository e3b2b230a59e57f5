/*
 * Abstract base for a platform UI layer. It tracks the current control and dialog, sends menu
 * commands to the current control, and keeps a two-level image cache. Raw image bytes persist in
 * two stream storages, one holding serialized index records and one holding image data. Decoded
 * images at specific sizes are held in memory under a byte budget. The lookup and setter methods
 * call initImageCache, which loads the index lazily. Eviction removes the oldest images first, by
 * in-memory use in cleanupSizedImages and by stored size in cleanupImageCache.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class UIManager
{
	protected static final String LOG_TAG = "FW_UI";
	
	/**
	 * Base name of both image storages; initImageCache appends appName, or
	 * IMAGE_CACHE_COMMON_PREFIX when no name was set, and opens store 0 for the index and store 1
	 * for the image data.
	 */
	static final String IMAGE_CACHE_STORAGE = "ImageCache";
	static final String IMAGE_CACHE_COMMON_PREFIX = "Unified";
	/**
	 * Number of sized variants each CachedImage can hold; its slots are kept most recently used
	 * first.
	 */
	static final int MAX_SIZED_IMAGES = 5;
	
	public static final int DEFAULT_DURATION = -1;
	
	/**
	 * Bit values that setPresentComponents ORs into presentComponents.
	 */
	public static final int COMPONENT_NONE = 0;
	public static final int COMPONENT_ENGINE = 1;
	public static final int COMPONENT_UI = 2;
	
	/**
	 * Static, so it is shared by every UIManager; bits are only ever added, never cleared.
	 */
	private static int presentComponents = 0;
	
	/**
	 * Set by shallShowDialog when a new dialog is accepted and cleared by hideDialog.
	 */
	private DialogBase currentDialog;
	private ControlBase currentControl;
	
	private String appName;
	protected Hashtable imagesIds;
	protected StreamStorage imagesIndexStorage;
	protected StreamStorage imagesStorage;
	/**
	 * Sum of the recorded sizes of cached images; it goes up when storage-backed images are added
	 * and down when entries are replaced or evicted.
	 */
	private int usedSpace;
	/**
	 * Estimated bytes of all decoded sized images across every CachedImage (width*height*4 each);
	 * the inner class adds to and subtracts from it directly.
	 */
	private int usedImagesSpaceInMemory;
	/**
	 * Timestamp of the last whole image cleaned by the threshold cleanup; it is reset to 0 by the
	 * full cleanup.
	 */
	private long obsoleteImageTimestamp;
	
	protected UIManager()
	{
	}
	
	public void setAppName(String name)
	{
		appName = name;
	}
	
	/**
	 * The old control is hidden before the new one is shown; passing null only hides the current
	 * control, and passing the current control again hides and then re-shows it.
	 */
	public final void setControl(ControlBase control)
	{
		if (currentControl != null)
			hideControl(currentControl);
		
		currentControl = control;
		
		if (currentControl != null)
			showControl(currentControl);
	}
	
	public LayoutItem findGlobalLayoutItem(String controlId) {
		return null;
	}
	
	/**
	 * Nulling imagesIds makes the next cache call run initImageCache again, which reopens the
	 * storages and resets the usage counters.
	 */
	public void onDestroy()
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, "UIManager onDestroy");
		imagesIds = null;
		imagesIndexStorage = null;
		imagesStorage = null;
		currentDialog = null;
		currentControl = null;
		appName = null;
		MainControl.releaseInstance();
	}
	
	/**
	 * dialog.getTitle() is called for logging before any check, so the dialog must not be null;
	 * whether onShow runs is decided by shallShowDialog.
	 */
	protected final void showDialog(DialogBase dialog)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "showDialog " + dialog + " " + dialog.getTitle());
		if (shallShowDialog(dialog))
			dialog.onShow();
	}
	
	/**
	 * Only the current dialog is hidden and cleared; for any other dialog the call just logs and
	 * leaves currentDialog unchanged.
	 */
	protected final void hideDialog(DialogBase dialog)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "hideDialog " + dialog + " " + dialog.getTitle());
		if (dialog != currentDialog)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Current dialog differs " + (currentDialog != null?currentDialog.toString():"null"));
		}
		else
		{
			currentDialog.onHide();
			currentDialog = null;
		}
	}
	
	/**
	 * The current dialog is asked to skip; if it agrees (returns true), or there is none, the new
	 * dialog becomes current and true is returned. Otherwise the new dialog is itself skipped and
	 * refused. The replaced dialog's onHide is not called here.
	 */
	protected final boolean shallShowDialog(DialogBase dialog)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "shallShowDialog " + dialog);
		boolean wasDismiss = true;
		if (currentDialog != null)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Attempting to dismiss dialog " + currentDialog + " " + currentDialog.getTitle());
			wasDismiss = currentDialog.skip();
		}
		if (wasDismiss)
			currentDialog = dialog;
		else
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Refusing new dialog " + dialog + " " + dialog.getTitle());
			dialog.skip();
		}
		return wasDismiss;
	}
	
	/**
	 * Always returns true.
	 */
	protected final boolean shallShowControl()
	{
		boolean wasDismiss = true;
		return wasDismiss;
	}
	
	/**
	 * Marks components as present.
	 * @param components - any of {@link #COMPONENT_ENGINE}, {@link #COMPONENT_UI}
	 */
	public static void setPresentComponents(int components) {
		// Bits accumulate: calling with COMPONENT_ENGINE and then COMPONENT_UI leaves 3.
		presentComponents |= components;
	}
	
	/**
	 * Returns the bits set by {@link #setPresentComponents(int)}. 
	 * @return bit set of components.
	 */
	public static int getPresentComponents() {
		return presentComponents;
	}
	
	protected abstract void showControl(ControlBase control);
	protected abstract void hideControl(ControlBase control);

	public final ControlBase getCurrentControl()
	{
		return currentControl;
	}
	
	public final DialogBase getCurrentDialog()
	{
		return currentDialog;
	}
	
	/**
	 * Calls onShow again without going through shallShowDialog.
	 */
	public final void reshowCurrentDialog()
	{
		if (currentDialog != null)
			currentDialog.onShow();
	}
	
	protected final void onMenu(int id)
	{
		if (currentControl != null)
			currentControl.onMenu(id);
	}
	
	/**
	 * Returns null when there is no current control.
	 */
	protected final MenuItemWrapper[] getMenu()
	{
		MenuItemWrapper[] menu = null;
		
		if (currentControl != null)
			menu = currentControl.getMenu();
		
		return menu;
	}
	
	/**
	 * Searches the control's full menu (getFullMenu), not the list that getMenu returns.
	 */
	public boolean isMenuItemExists(int flags) {
		boolean ret = false;
		ControlBase cb = getCurrentControl();
		if (cb != null) {
			MenuItemWrapper items[] = cb.getFullMenu();
			ret = isMenuItemExists(flags, items);
		}
		return ret;
	}
	
	protected boolean isMenuItemExists(int flags, MenuItemWrapper[] items) {
		boolean ret = false;
		for (int i = 0; items != null && i < items.length; i++) {
			// An item matches when it shares any bit with flags and has bit 0x2000 clear.
			if ((items[i].flags & flags) != 0 && (items[i].flags & 0x2000) == 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Only the first matching item is triggered, through onMenu; the result is true whether or not
	 * anything matched.
	 */
	public boolean onMenuByFlags(int flags) {
		ControlBase cb = getCurrentControl();
		if (cb != null) {
			MenuItemWrapper items[] = cb.getFullMenu();
			for (int i = 0; items != null && i < items.length; i++) {
				if ((items[i].flags & flags) != 0 && (items[i].flags & 0x2000) == 0) {
					onMenu(items[i].id);
					break;
				}
			}
		}
		return true;
	}
	
	public interface SizedImage
	{
		int getWidth();
		int getHeight();
		void release();
	}
	
	protected int getSizedImagesUpperThreshold() {
		// 18 * 0x100000 = 18,874,368 bytes; addImage starts eviction when this would be exceeded.
		return 18 * 0x100000;
	}
	protected int getSizedImagesLowerThreshold() {
		// 9 * 0x100000 = 9,437,184 bytes, the level that eviction reduces usage to.
		return 9 * 0x100000;
	}
	
	private static int getImageSizeInMemory(SizedImage si) {
		// A 200x100 image counts as 200*100*4 = 80,000 bytes.
		return si.getHeight() * si.getWidth() * 4;
	}
	
	/**
	 * An inner, non-static class, so it reads the outer storages and updates the outer
	 * usedImagesSpaceInMemory. imageTimeStamp is refreshed on each access and orders eviction.
	 */
	public class CachedImage
	{
		private String imageId;
		private long imageTimeStamp;
		private int storageImageId;
		private int storageIndexId;
		
		private int sourceWidth;
		private int sourceHeight;
		
		private int size;
		private SizedImage sizedImages[];
		private long sizedImagesTimestamps[];
		private boolean isDeleted = false;
		
		/**
		 * In-memory-only entry: both storage ids are -1 and size is 0.
		 */
		public CachedImage(String imageId, int sourceWidth, int sourceHeight)
		{
			this.imageId = imageId;
			imageTimeStamp = System.currentTimeMillis();
			this.storageImageId = -1;
			this.storageIndexId = -1;
			this.size = 0;
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
		}
		
		public CachedImage(String imageId, int storageImageId, int storageIndexId, int size, int sourceWidth, int sourceHeight)
		{
			this.imageId = imageId;
			imageTimeStamp = System.currentTimeMillis();
			this.storageImageId = storageImageId;
			this.storageIndexId = storageIndexId;
			this.size = size;
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
		}
		
		/**
		 * Reads the layout written by serialize. On any exception imageId becomes null, which
		 * initImageCache treats as a broken record.
		 */
		CachedImage(byte[] data)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
			DataInputStream dis = new DataInputStream(bais);
			try 
			{
				int length = dis.readInt();
				byte[] dstData = new byte[length];
				dis.read(dstData);
				imageId = new String(dstData);
				imageTimeStamp = dis.readLong();
				storageImageId = dis.readInt();
				storageIndexId = dis.readInt();
				sourceWidth = dis.readInt();
				sourceHeight = dis.readInt();
				size = dis.readInt();
				
				dis.close();
				bais.close();
			} catch (Exception e) 
			{
				imageId = null;
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}
		}
		
		public String getImageId()
		{
			return imageId;
		}
		
		public int getSize()
		{
			return size;
		}
		
		public long getImageTimeStamp()
		{
			return imageTimeStamp;
		}
		
		public boolean isDeleted()
		{
			return isDeleted;
		}
		
		public int getSourceWidth()
		{
			return sourceWidth;
		}
		
		public int getSourceHeight()
		{
			return sourceHeight;
		}
		
		/**
		 * Layout: int byte length of the id, the id bytes, a long timestamp, then five ints:
		 * storageImageId, storageIndexId, sourceWidth, sourceHeight, size. A 3-byte id gives
		 * 4+3+8+20 = 35 bytes. Returns null on IOException.
		 */
		byte[] serialize()
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			byte[] ret = null;
			try
			{
				byte[] dstId = imageId.getBytes();
				dos.writeInt(dstId.length);
				dos.write(dstId);
				dos.writeLong(imageTimeStamp);
				dos.writeInt(storageImageId);
				dos.writeInt(storageIndexId);
				dos.writeInt(sourceWidth);
				dos.writeInt(sourceHeight);
				dos.writeInt(size);
				ret = baos.toByteArray();
				dos.close();
				baos.close();
			} catch (IOException e)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}
			return ret;
		}
		
		/**
		 * Filled slots are packed from index 0, so the loop stops at the first null. Dropping the
		 * arrays makes the next addImage allocate new ones.
		 */
		void clean()
		{
			if (sizedImages != null) {
				int count = sizedImages.length;
				for (int i = 0; i < count && sizedImages[i] != null; i++)
				{
					usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[i]);
					sizedImages[i].release();
					sizedImages[i] = null;
					sizedImagesTimestamps[i] = 0;
				}
				sizedImages = null;
				sizedImagesTimestamps = null;
			}
		}
		
		/**
		 * Removes both storage records after releasing the decoded variants; callers must also
		 * remove the entry from imagesIds and subtract its size.
		 */
		void delete()
		{
			clean();
			imagesIndexStorage.deleteRecord(storageIndexId);
			imagesStorage.deleteRecord(storageImageId);
			isDeleted = true;
		}
		
		/**
		 * The index record is rewritten even when the data write throws, since the exception is
		 * only logged.
		 */
		void writeImage(InputStream imageData)
		{		
			StorageOutputStream os = imagesStorage.openOutputStream(storageImageId);
			try
			{
				os.write(imageData);
				os.close();
			} catch (Exception e)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			
			updateIndex();
		}
		
		void writeImage(byte[] imageData)
		{
			StorageOutputStream os = imagesStorage.openOutputStream(storageImageId);
			try
			{
				os.write(imageData);
				os.close();
			} catch (Exception e)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			
			updateIndex();	
		}
		

		/**
		 * Stores the current serialized fields in the index record this image owns.
		 */
		private void updateIndex() {
			try {
				StorageOutputStream os = imagesIndexStorage.openOutputStream(storageIndexId);
				os.write(serialize());
				os.close();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}
		}
		
		public InputStream getSourceImage() {
			// Null for in-memory-only images, whose storageImageId is -1.
			return storageImageId != -1?imagesStorage.getRecord(storageImageId):null;
		}
		
		/**
		 * Looks for an exact width and height match. A hit is moved to slot 0 and earlier entries
		 * shift down one: a hit at slot 2 moves slots 0 and 1 to 1 and 2. Its timestamps are
		 * refreshed so eviction treats it as recent. Returns null on a miss.
		 */
		public SizedImage getImage(int width, int height) {
			if (sizedImages != null) {
				int count = sizedImages.length;
				for (int i = 0; i < count; i++) {
					SizedImage image = sizedImages[i];
					if (image == null)
						break;
					if (image.getWidth() == width
						&&
						image.getHeight() == height) {
						if (i != 0) {
							System.arraycopy(sizedImages, 0, sizedImages, 1, i);
							System.arraycopy(sizedImagesTimestamps, 0, sizedImagesTimestamps, 1, i);
						}
						sizedImages[0] = image;
						sizedImagesTimestamps[0] = System.currentTimeMillis();
						imageTimeStamp = sizedImagesTimestamps[0];
						return image;
					}
				}
			}
			return null;
		}
		
		/**
		 * If the new image would push memory past the upper threshold, images across the whole
		 * cache are evicted down to the lower threshold. The target slot is the first empty slot,
		 * else the slot with the same size (released), else the last, least recent slot. Entries
		 * before it shift down one and the new image goes into slot 0.
		 */
		public void addImage(SizedImage image)
		{
			int memoryLimitBytes = getSizedImagesUpperThreshold();
			if (usedImagesSpaceInMemory + getImageSizeInMemory(image) > memoryLimitBytes) {
				// This eviction may clean this very image, leaving sizedImages null so the else
				// branch allocates fresh arrays.
				cleanupSizedImages(getSizedImagesLowerThreshold());
			}
			imageTimeStamp = System.currentTimeMillis();
			if (sizedImages != null) {
				int emptyPos = -1;
				int count = sizedImages.length;
				for (int i = 0; i < count; i++) {
					SizedImage si = sizedImages[i];
					if (si == null) {
						emptyPos = i;
						break;
					}
					if (si.getWidth() == image.getWidth()
						&&
						si.getHeight() == image.getHeight()) {
						usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[i]);
						sizedImages[i].release();
						sizedImages[i] = null;
						sizedImagesTimestamps[i] = 0;
						emptyPos = i;
						break;
					}				
				}
				if (emptyPos < 0) {
					// All five slots are full with no size match: slot 4 is released, then the
					// shift copies slots 0-3 into 1-4, overwriting it.
					emptyPos = sizedImages.length - 1;
					usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[emptyPos]);
					sizedImages[emptyPos].release();
				}
				if (emptyPos > 0) {
					System.arraycopy(sizedImages, 0, sizedImages, 1, emptyPos);
					System.arraycopy(sizedImagesTimestamps, 0, sizedImagesTimestamps, 1, emptyPos);
				}
				
			} else {
				sizedImages = new SizedImage[MAX_SIZED_IMAGES];
				sizedImagesTimestamps = new long[MAX_SIZED_IMAGES];
			}
			usedImagesSpaceInMemory += getImageSizeInMemory(image);
			sizedImages[0] = image;
			sizedImagesTimestamps[0] = imageTimeStamp;
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "addImage, total size: {0}", new Object[]{String.valueOf(usedImagesSpaceInMemory)});
		}
		
		/**
		 * Walks from the last slot toward slot 0 and clears entries older than timestamp, stopping
		 * at the first one that is not older; this relies on slots being ordered newest first.
		 * Empty slots have timestamp 0 and are passed over.
		 */
		public void cleanOldSizedImages(long timestamp)
		{
			if (sizedImages != null) {
				for (int i = sizedImages.length - 1; i >= 0; --i)
				{
					if (sizedImagesTimestamps[i] < timestamp) {
						if (sizedImages[i] != null) {
							usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[i]);
							sizedImages[i].release();
							sizedImages[i] = null;
						}
						sizedImagesTimestamps[i] = 0;
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Called by getImage(String) on a miss; a null result is not cached.
	 */
	protected abstract CachedImage createCachedImage(String imageId);
	public abstract SizedImage getSizedImage(CachedImage image, int width, int height);
	
	/**
	 * Runs only while imagesIds is null. First it reads every index record and keeps those that
	 * deserialize and whose data record makes hasRecord return 0; the rest are deleted. Then it
	 * deletes every data record that no kept entry refers to.
	 */
	protected synchronized void initImageCache()
	{
		if (imagesIds == null)
		{
			usedSpace = 0;
			usedImagesSpaceInMemory = 0;
			imagesIds = new Hashtable();
			String storageModifier;
			if (appName == null)
				storageModifier = IMAGE_CACHE_COMMON_PREFIX;
			else
				storageModifier = appName;
			
			imagesIndexStorage = FactoryStreamStorage.getStreamStorage(IMAGE_CACHE_STORAGE + storageModifier, 0);
			imagesStorage = FactoryStreamStorage.getStreamStorage(IMAGE_CACHE_STORAGE + storageModifier, 1);
			Vector records = imagesIndexStorage.enumerate();
			Vector usedFiles = new Vector();
			byte[] rec = null;
			int size = records.size();
			// Records [5,7,9] with 7 broken at i=1: 7 is removed, i drops to 0 and then returns to
			// 1, now at 9, with size 2.
			for (int i = 0; i < size;)
			{
				int key = ((Integer)records.elementAt(i)).intValue();
				try 
				{
					StorageInputStream is = imagesIndexStorage.getRecord(key);
					// The buffer is reused and grown only when needed; stale trailing bytes from a
					// longer earlier record are ignored because the fields are read by length.
					int bufLen = is.available();
					if (rec == null || rec.length < bufLen)
						rec = new byte[bufLen];
					is.read(rec);
					is.close();
					
					CachedImage ci = new CachedImage(rec);
					FactoryLogger.getLogger().write(LOG_TAG, "initImageCache checking ..." + ci.getImageId());
					if (ci.getImageId() != null && imagesStorage.hasRecord(ci.storageImageId) == 0)
					{
						usedFiles.addElement(new Integer(ci.storageImageId));
						FactoryLogger.getLogger().write(LOG_TAG, "initImageCache " +  ci.getImageId());
						imagesIds.put(ci.getImageId(), ci);
						usedSpace += ci.getSize();
					}
					else
					{
						// drop the broken index record and stay at the same position
						imagesIndexStorage.deleteRecord(key);
						records.removeElementAt(i);
						--i;
						--size;
					}
				} catch (Exception e) 
				{
					// An index record that throws is neither registered nor listed in usedFiles,
					// so its data record is deleted in the second pass while the index record
					// stays.
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
				}
				++i;
			}
			
			Vector imageFiles = imagesStorage.enumerate();
			Enumeration e = imageFiles.elements();
			while (e.hasMoreElements())
			{
				Integer key = (Integer)e.nextElement();
				boolean isUsed = false;
				// A matched key is removed from usedFiles, so later searches scan fewer entries.
				for (int i = 0, count = usedFiles.size(); i < count; ++i)
					if (((Integer)usedFiles.elementAt(i)).intValue() == key.intValue())
					{
						isUsed = true;
						usedFiles.removeElementAt(i--);
						break;
					}
				
				if (!isUsed)
					imagesStorage.deleteRecord(key.intValue());
			}
		}
	}
	
	public synchronized boolean isImageInCache(String imageId)
	{
		initImageCache();
		// Loads the cache on first use.
		return (imagesIds.get(imageId) != null);
	}
	
	public synchronized CachedImage getImage(String imageId)
	{
		initImageCache();
		// On a miss the subclass creates the entry, and a non-null result is registered under
		// imageId.
		CachedImage ci = (CachedImage)imagesIds.get(imageId);
		if (ci == null)
		{
			ci = createCachedImage(imageId);
			if (ci != null)
			{
				imagesIds.put(imageId, ci);
			}
		}
		
		return ci;
	}
	
	public SizedImage getSourceImage(CachedImage src) {
		// Asks the subclass for a variant at the image's original dimensions.
		return getSizedImage(src, src.getSourceWidth(), src.getSourceHeight());
	}
	
	/**
	 * Replaces any existing entry with an in-memory-only image: no storage records, size 0, so
	 * usedSpace is not increased. Like the other setters, this calls initImageCache
	 * first.
	 */
	public CachedImage setImageInCache(String imageId, SizedImage image)
	{
		initImageCache();
		CachedImage ci = (CachedImage)imagesIds.get(imageId);
		if (ci != null)
		{
			ci.delete();
			usedSpace -= ci.getSize();
			imagesIds.remove(imageId);
		}
		// addImage can start memory eviction before the new entry is registered.
		CachedImage newImage = new CachedImage(imageId, image.getWidth(), image.getHeight());
		newImage.addImage(image);
		imagesIds.put(imageId, newImage);
		
		return newImage;
	}
	
	public abstract CachedImage setImageInCache(String imageId, byte[] imageData);
	
	protected CachedImage setImageInCache(String imageId, byte[] imageData, int width, int height)
	{
		// The recorded size, and what it adds to usedSpace, is the byte array length.
		CachedImage ci = setImageInCacheHelper(imageId, imageData.length, width, height, null, imageData);
		return ci;
	}
	
	public abstract CachedImage setImageInCache(String imageId, InputStream imageData);
	
	protected CachedImage setImageInCache(String imageId, InputStream imageData, int width, int height)
	{
		// The size comes from available(); it stays 0 if that call throws, and that value is what
		// gets added to usedSpace.
		int len = 0;
		try {
			len = imageData.available();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "setImageInCache: exception");
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
		}
		CachedImage ci = setImageInCacheHelper(imageId, len, width, height, imageData, null);
		return ci;
	}
	
	/**
	 * Any previous entry is deleted first, with its records removed and its size subtracted. New
	 * data and index records are then allocated and written. If either id is -1, null is returned
	 * and nothing is registered, but the old entry is already gone.
	 */
	private synchronized CachedImage setImageInCacheHelper(String imageId, int length, int width, int height, InputStream imageDataStream, byte[] imageDataBytes)
	{
		initImageCache();
		CachedImage ci = (CachedImage)imagesIds.get(imageId);
		if (ci != null)
		{
			ci.delete();
			usedSpace -= ci.getSize();
			imagesIds.remove(imageId);
		}
		
		CachedImage newImage = new CachedImage(imageId, imagesStorage.addRecord(), imagesIndexStorage.addRecord(), length, width, height);
		if (newImage.storageImageId != -1 && newImage.storageIndexId != -1)
		{
			if (imageDataStream != null)
				newImage.writeImage(imageDataStream);
			else
				newImage.writeImage(imageDataBytes);
			imagesIds.put(imageId, newImage);
			usedSpace += length;
		}
		else
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "setImageInCache error");
			newImage = null;
		}
		
		return newImage;
	}
	
	/**
	 * Releases every decoded variant of every cached image; the entries and their storage records
	 * stay.
	 */
	public synchronized void cleanupSizedImages() {
		obsoleteImageTimestamp = 0;
		if (imagesIds != null) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "cleanupSizedImages: " + imagesIds.size() + " images");
			Enumeration it = imagesIds.elements();
			while (it.hasMoreElements())
			{
				CachedImage ci = (CachedImage)it.nextElement();
				ci.clean();
			}
		}
	}
	
	/**
	 * A limit of 0 means a full cleanup. Images are sorted by timestamp, oldest first, and whole
	 * images are cleaned until usage is at or below the limit. Remaining images then drop variants
	 * older than the last cleaned image's timestamp. With a 9 MiB limit and 20 MiB in use,
	 * cleaning A (6 MiB) and B (6 MiB) leaves 8 MiB, and the rest drop variants older than B.
	 */
	private synchronized void cleanupSizedImages(int memoryLimitBytes) {
		if (memoryLimitBytes == 0) {
			cleanupSizedImages();
			return;
		}
		if (usedImagesSpaceInMemory < memoryLimitBytes)
			return;
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "cleanupSizedImages: limit {0} used {1} size {2}", 
				new Object[]{String.valueOf(memoryLimitBytes), String.valueOf(usedImagesSpaceInMemory), String.valueOf(imagesIds.size())});
		int size = imagesIds.size();
		CachedImage[] sortedImages = new CachedImage[size];
		Enumeration it = imagesIds.elements();
		int cnt = 0;
		while (it.hasMoreElements())
		{
			CachedImage ci = (CachedImage)it.nextElement();
			sortedImages[cnt++] = ci;
		}
		boolean bSorted = false;
		// Bubble sort by imageTimeStamp, ascending.
		while (!bSorted) {
			bSorted = true;
			for (int i = 0; i + 1 < size; i++) {
				if (sortedImages[i].getImageTimeStamp() > sortedImages[i + 1].getImageTimeStamp()) {
					CachedImage tmp = sortedImages[i];
					sortedImages[i] = sortedImages[i + 1];
					sortedImages[i + 1] = tmp;
					bSorted = false;
				} 
			}
		}
		int i;
		for (i = 0; i < size && usedImagesSpaceInMemory > memoryLimitBytes; i++) {
			obsoleteImageTimestamp = sortedImages[i].getImageTimeStamp();
			sortedImages[i].clean();
			sortedImages[i] = null;
		}
		for (i = 0; i < size; i++) {
			if (sortedImages[i] != null)
				sortedImages[i].cleanOldSizedImages(obsoleteImageTimestamp);
		}
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "cleanupSizedImages finished: limit {0} used {1} size {2}", 
				new Object[]{String.valueOf(memoryLimitBytes), String.valueOf(usedImagesSpaceInMemory), String.valueOf(imagesIds.size())});
	}
	
	public void cleanupTexts() {
	}
	
	/**
	 * Does not call initImageCache, so the cache must already be loaded. When usedSpace exceeds
	 * spaceLimit, entries are sorted oldest first by insertion, with equal timestamps kept in
	 * enumeration order. The oldest are then deleted until usedSpace is at most half the limit:
	 * with a limit of 1000 and 1500 used, it deletes until 500 or less remain.
	 */
	public synchronized void cleanupImageCache(int spaceLimit)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "cleanupImageCache limit " + spaceLimit + " used " + usedSpace);
		if (usedSpace > spaceLimit)
		{
			Vector sortedImages = new Vector();
			Enumeration it = imagesIds.elements();
			while (it.hasMoreElements())
			{
				CachedImage ci = (CachedImage)it.nextElement();
				int location = sortedImages.size();
				for (int i = 0, count = sortedImages.size(); i < count; ++i)
				{
					CachedImage sortedCi = (CachedImage)sortedImages.elementAt(i);
					if (sortedCi.getImageTimeStamp() > ci.getImageTimeStamp())
					{
						location = i;
						break;
					}
				}
				sortedImages.insertElementAt(ci, location);
			}
			
			Enumeration sortedIt = sortedImages.elements();
			while (sortedIt.hasMoreElements() && usedSpace > spaceLimit / 2)
			{
				CachedImage ci = (CachedImage)sortedIt.nextElement();
				ci.delete();
				imagesIds.remove(ci.getImageId());
				usedSpace -= ci.getSize();
			}
		}
	}
	
	/**
	 * UI primitives supplied by subclasses; this class does not call them itself.
	 */
	public abstract void showNote(String message, int duration);
	public abstract DialogProgress createProgressDialog(String title, String message, String downloadText, String localizeText);
	public abstract DialogWait createWaitDialog(String title, String message, String cancelText);
	public abstract DialogBase createQueryDialog(String title, String message, String positive, String negative);
	public abstract DialogBase showEngineQueryDialog(String title, String message, String positive, String negative, DialogBase.DialogListener dateListener);
	public abstract DialogInput createInputDialog(String title, InputItemWrapper item, String positive, String negative);
	public abstract ControlList createControlList(String id, ControlList.ListListener listener, ControlList.ItemRecognizer recognizer);
	public abstract ControlValues createControlValues(String id, ControlValues.ValuesListener listener);
	public abstract ControlText createConttrolText(ControlText.TextListener listener);
	public abstract ControlLayout createControlLayout(String id, String xmlName, ControlLayout.LayoutListener layoutListener);
}
