/*
 * Turns image sources (a local file, an HTTP URL fetched as bytes, or an AWT image downloaded by
 * URL) into JPEG files scaled to fit configured boxes, and copies video and virtual-tour files
 * byte for byte under a base directory. All three image routes end in the private saveImage(Image,
 * File, ...), which waits for the AWT image to load, scales it keeping its aspect ratio and writes
 * it at the configured JPEG quality; non-logo images can also get a "tn_" thumbnail beside them.
 * Output names pass through fileWithin, which rejects names that resolve outside the target
 * directory. Instance state is only the size, quality and byte-limit settings fixed at
 * construction.
 */
package com.melsania.image;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class ImageRepository implements Serializable {
    private static Logger log = Logger.getLogger(ImageRepository.class);
    /**
     * Box, in pixels, that main images are scaled to fit; the aspect ratio is kept, so usually
     * only one side matches the box.
     */
    protected int imageHeight = 250;
    protected int imageWidth  = 250;
    /**
     * JPEG compression quality between 0.0 and 1.0, passed to every write.
     */
    protected float imageQuality = 0.5F;
    /**
     * Box for the "tn_" thumbnails written next to non-logo images.
     */
    protected int imageTumHeight = 120 ;
    protected int imageTumWidth = 120;
    /**
     * Box used instead of the main one when the logo flag is set.
     */
    protected int imageLogoHeight = 120 ; 
    protected int imageLogoWidth = 120;
    
    public static final int DEFAULT_MAX_IMAGE_SIZE = 10 * 1024 * 1024;  //10MB

    /**
     * Upper limit, in bytes, for sources read into memory by getImageAsBytes; larger sources are
     * not read and yield null.
     */
    private int maxImageSize = DEFAULT_MAX_IMAGE_SIZE;

    
    /**
     * Uses the field defaults: 250x250 images, 120x120 thumbnails and logos, quality 0.5.
     */
    public ImageRepository() {
    }

    // length in bytes
    public int getmaxImageSize() { return maxImageSize; }
    
    /**
     * Logo size is set to the main image size here, so logos are scaled to imageHeight by
     * imageWidth rather than to the 120 defaults.
     */
    public ImageRepository(int imageHeight, int imageWidth, int imageTumHeight, 
            int imageTumWidth, float imageQuality) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.imageQuality = imageQuality;
        this.imageTumHeight = imageTumHeight;
        this.imageTumWidth = imageTumWidth;
        this.imageLogoHeight = imageHeight;
        this.imageLogoWidth = imageWidth;
    }

    /**
     * Sets every box separately; the byte limit keeps its default.
     */
    public ImageRepository(int imageHeight, int imageWidth, int imageTumHeight, 
            int imageTumWidth, int imageLogoHeight, int imageLogoWidth, 
            float imageQuality) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.imageQuality = imageQuality;
        this.imageTumHeight = imageTumHeight;
        this.imageTumWidth = imageTumWidth;
        this.imageLogoHeight = imageLogoHeight;
        this.imageLogoWidth = imageLogoWidth;
    }
      

    /**
     * Null, empty or nonexistent names do nothing; a relative name resolves against the working
     * directory.
     */
    public void deleteFile(String image){
        if (image != null && !image.equals("")){
            File file = null;
            file = new File(image);
            if (file.exists()){
                log.debug("DELETING: " + file);
                file.delete();
            }
        }
    }
    
    /**
     * Reads the whole file into memory and hands it to the byte-array saveImageThumbnail; a file
     * that can't be read or exceeds maxImageSize yields an array of three nulls.
     */
    public String[] saveImage(File file, String Path, String code, boolean logo) {
        if (file == null)
            throw new IllegalArgumentException("No image file specified");

        byte[] imageContent = getImageAsBytes(file);
        String[] result = new String[3];
        if (imageContent != null) {
            return saveImageThumbnail(imageContent,
                    Path,
                    code,
                    file.getName(),
                    logo);
        }
        return result;
    }

    /**
     * Stores the file as code/fileName under Path and returns that relative path, or null when the
     * copy failed.
     */
    public String saveVideo(String code, String Path, String fileName, File file){
        String filePath = code + "/" + fileName;
        return saveVirtualTour(Path, filePath, file) == null ? null : filePath;
    }
    
    /**
     * Read the specified image and return it as a byte array
     * @param f The image to read
     * @return Returns the image, or <code>null</code> if the file is not found or the size if greater than <code>maxImageSize</code>
     */    
    private byte[] getImageAsBytes(File f) {
        // File.length gives 0 for a missing file, which passes the size check; the FileInputStream
        // then throws and the catch leaves null.
        byte[] fileContent = null;

        InputStream is = null;
        try {
            long len = f.length();
            // Files over maxImageSize are skipped and give null. The check also keeps the int cast
            // lossless. The array is allocated only once the file is open, so a missing file gives
            // null.
            if (len != -1L && len <= maxImageSize) {
                is = new FileInputStream(f);
                fileContent = new byte[(int)len];

                int read = 0;
                // read may return fewer bytes than asked, so idx advances by each count until the
                // array is full or read returns -1; a file that shrinks after length was taken
                // leaves zeros at the end.
                for (int idx = 0; idx < fileContent.length && (read = is.read(fileContent, idx, fileContent.length - idx)) >= 0; idx += read) {
                }
            }
        }

        catch (IOException e) {
            // return null, not a partly read array
            fileContent = null;
        }

        finally {
            if (is != null) {
                try { is.close(); } catch (IOException io) { log.warn("Cannot close stream!"); }
            }
        }
        return fileContent;   
    }   

    /**
     * Read the image from specified URI and return it as a byte array
     * @param url The URI of the image
     * @return Returns the image, or <code>null</code> if the file is not found or the size if greater than <code>maxImageSize</code>
     */    
    private byte[] getImageAsBytes(String url) {
        // Same contract as the file version, but the size comes from the Content-Length of a 200
        // response; when the server sends no length, getContentLength is -1 and nothing is read.
        byte[] fileContent = null;

        HttpClient httpclient = new DefaultHttpClient();        
        HttpGet httpget = new HttpGet(url);
        HttpResponse response = null;

        InputStream is = null;
        try {
            // A ClientProtocolException is caught on its own and also gives null, since
            // fileContent is still null when it can be thrown.
            response = httpclient.execute(httpget);

            HttpEntity entity = response.getEntity();             
            StatusLine status = response.getStatusLine();             
            // Non-200 responses and responses without a body give null.
            if (status.getStatusCode() == HttpURLConnection.HTTP_OK && entity != null) {
                long len = entity.getContentLength();
                if (len != -1L && len <= maxImageSize) {
                    is = entity.getContent();
                    fileContent = new byte[(int)len];

                    int read = 0;
                    for (int idx = 0; idx < fileContent.length && (read = is.read(fileContent, idx, fileContent.length - idx)) >= 0; idx += read) {
                    }
                }
            }
        }
        catch (ClientProtocolException e)
        {
        }

        catch (IOException e) {
            // return null, not a partly read array
            fileContent = null;
        }

        finally {
            if (is != null) {
                try { is.close(); } catch (IOException io) { log.warn("Cannot close stream!"); }
            }
            // A new client is built per call, and shutting down its connection manager releases
            // the connection whether or not the body was read.
            httpclient.getConnectionManager().shutdown();
        }
        return fileContent;   
    }

    /**
     * Convert and save the image addressed by the URI to a properly size image
     * @param imageURL Address of the image
     * @param hotelId Directory (relative to path) the image is stored in
     * @param fileName Name of the file to store the image in 
     * @param logo Indicates whether this is a logo image
     * @param path Path were the converted (save) image is stored
     * @return Returns an array containing the path to the image and path to the thumbnail.
     */
    public String[] saveHotelImage(String imageURL, String hotelId, String fileName, boolean logo, String path){
        byte[] imageContent = getImageAsBytes(imageURL);
        if(imageContent != null){
            return saveImageThumbnail(imageContent, path, hotelId, fileName, logo);
        }
        else{
            // A failed download gives three nulls, as in the file variant.
            return new String[3];
        }
    }
    
    /**
     * Downloads the URL to path + hotelId/fileName. testConnectivity opens a separate connection
     * first and its result only picks the log message; the download is tried either way, and any
     * exception is logged, not thrown.
     */
    public String saveHotelVideo(URL url,String fileName, String hotelId, String path) {       
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        String outputFilePath = null;
        BufferedOutputStream bos = null;
        File f = null;
        try{
            if (testConnectivity(url)) {
                log.debug("saveHotelVideo -- Getting video from url: " + url);
            }
            else {
                log.warn("saveHotelVideo -- Failed to connect to url: " + url);
            }       
            
            // The cast holds for http and https URLs; other protocols throw ClassCastException,
            // which the catch below logs.
            conn = (HttpURLConnection)url.openConnection();
            bis = new BufferedInputStream(conn.getInputStream());
            outputFilePath = getVideoFilePath(hotelId, fileName);
            // fileWithin throws IOException if hotelId or fileName climbs out of path, so nothing
            // is written.
            f = fileWithin(path, outputFilePath);
            File dir = f.getParentFile();
            if (!dir.exists())
                dir.mkdirs();
            f.createNewFile();
            if ( bis != null ) {
                bos = new BufferedOutputStream(new FileOutputStream(f));
                int i;
                // Copies one byte per call; the buffered streams keep each call from reaching the
                // socket or disk.
                while ((i = bis.read()) != -1) {
                    bos.write(i);
                }
            }
        }
        catch ( Exception e ) {
            log.warn("saveHotelVideo -- Unable to save URL virtual tour",e);
        }
        finally {
          try {
              if (bis != null)
                  bis.close();
              if (bos != null) {
                  bos.flush();
                  bos.close();
              }
              if (conn != null)
                  conn.disconnect();
          } catch ( IOException e ) {
              log.warn("saveHotelVideo -- Error closing connections", e);
          }
        }
        return outputFilePath ; 
    }

    /**
     * Joins with "/" on every platform; java.io.File also accepts it on Windows.
     */
    private String getVideoFilePath(String hotelId, String fileName) {
        String hotelDir = hotelId + "/";
        String outputFile = hotelDir + fileName;
        return outputFile;
    }

    /**
     * Resolves base + name by plain concatenation and checks that its canonical path lies inside
     * the directory base denotes: base itself when it ends with a separator, otherwise base's
     * parent, or "." when base is empty. With base "/data/img/", name "42/a.jpeg" gives
     * /data/img/42/a.jpeg and passes, while "../x.jpeg" canonicalizes to /data/x.jpeg and throws
     * IOException.
     */
    private static File fileWithin(String base, String name) throws IOException {
        File file = new File(base + name);
        File dir;
        if (base == null || base.length() == 0) {
            dir = new File(".");
        } else if (base.endsWith("/") || base.endsWith(File.separator)) {
            dir = new File(base);
        } else {
            // Without a trailing separator, base + name extends the last segment ("/data/img" +
            // "42/a" is "/data/img42/a"), so the check runs against the parent /data.
            dir = new File(base).getAbsoluteFile().getParentFile();
            if (dir == null)
                dir = new File(base);
        }
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/imgX from matching the prefix
        // /data/img.
        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath))
            throw new IOException("Invalid file name: " + name);
        return file;
    }


    /**
     * Returns two nulls when downloadImage yields null, which happens for non-http URLs, failed
     * connectivity tests and caught exceptions.
     */
    public String[] saveImageThumbnail(URL Url,String path, String fileName, 
            boolean logo){
        Image image = downloadImage(Url);
        return  (saveImage(image,  path, fileName, logo , true));
    }

    public String saveVirtualTour(String path, String fileName, File sourceFile){
        if (sourceFile == null)
            throw new IllegalArgumentException("No virtual tour file specified");
        return saveTour(path, fileName, sourceFile);
    }

    // saving the multimedia Objects
    public String[] saveImage(Image image, String path, 
            String fileName, boolean logo, boolean thumbnail) {
        // Unlike the byte-array variant, entries are full paths (path, separator, name), and there
        // are two slots: main image, then thumbnail or null.
        String[] result = new String[2];
        if (image != null) {
            // "pool.png" becomes "pool.jpeg" and "a.b.png" becomes "a.b.jpeg"; a name without a
            // dot makes lastIndexOf return -1, and substring throws
            // StringIndexOutOfBoundsException, which is not caught here.
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpeg";
            String imageDir;
            if(path.endsWith(File.separator))
                imageDir = path;
            else
                imageDir = path + File.separator;

            try {
                String outputFile = imageDir + fileName;
                if(logo)
                    saveImage(image, 
                            fileWithin(imageDir, fileName),
                            imageQuality, 
                            imageLogoHeight, 
                            imageLogoWidth);

                else
                    saveImage(image, 
                            fileWithin(imageDir, fileName),
                            imageQuality, 
                            imageHeight, 
                            imageWidth);       
                // Set only after the write succeeded; an IOException leaves the slot null.
                result[0] = outputFile;

                // Logos get no thumbnail
                if (!logo && thumbnail){
                    String outputThumbnail = imageDir + "tn_" + fileName;
                    saveImage(image, 
                            fileWithin(imageDir, "tn_" + fileName),
                            imageQuality, 
                            imageTumHeight, 
                            imageTumWidth);
                    result[1] = outputThumbnail;
                }
            }
            catch ( IOException e ) {
                log.error("Unable to save an image: " + e);
            }
        }
        return (result);      
    }   
    /**
     * Decodes the bytes with Toolkit.createImage and writes code/name.jpeg, plus code/tn_name.jpeg
     * when not a logo; the returned paths are relative to path, which is prepended without a
     * separator, so path must end with one. The third slot is never filled.
     */
    private String[] saveImageThumbnail(byte[] imageContent, String path, 
            String code, String fileName, boolean logo){
        String[] result = new String[3];
        if (imageContent != null) {
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpeg";
            String dir = code + "/";
            try {
                String outputFile = dir + fileName;
                if(logo){
                    // createImage returns at once and decodes lazily; the private saveImage waits
                    // for it through a MediaTracker.
                    Image image = Toolkit.getDefaultToolkit().createImage(imageContent); 
                    saveImage(image, 
                            fileWithin(path, outputFile),
                            imageQuality, 
                            imageLogoHeight, 
                            imageLogoWidth);

                    result[0] = outputFile;
                }
                else {
                    outputFile = dir + fileName;
                    // The same image object is scaled twice, once per box.
                    Image image = Toolkit.getDefaultToolkit().createImage(imageContent); 
                    saveImage(image, 
                            fileWithin(path, outputFile),
                            imageQuality, 
                            imageHeight, 
                            imageWidth);                    
                    result[0] = outputFile;

                    outputFile = dir + "tn_" + fileName;
                    saveImage(image, 
                            fileWithin(path, outputFile),
                            imageQuality, 
                            imageTumHeight, 
                            imageTumWidth);
                    result[1] = outputFile;

                }
            }
            catch ( IOException e ) {
                log.error("Unable to save an image: " + e);
            }
        }
        return result;
    }    
    /**
     * Appends a separator to path if missing, checks the name with fileWithin, creates parent
     * directories and copies the file through buffers. Returns the full output path, or null on
     * any IOException.
     */
    private String saveTour(String path, String fileName, File file) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        String outputFile = null;
        try {   
            if(!path.endsWith(File.separator)){
                path = path + File.separator;
            }
            File f = fileWithin(path, fileName);
            outputFile = path + fileName ;
            File dir = f.getParentFile();
            if (!dir.exists())
                dir.mkdirs();
            f.createNewFile();
            bis = new BufferedInputStream(new FileInputStream(file));
            if ( bis != null ) {
                bos = new BufferedOutputStream(new FileOutputStream(f));
                int i;
                while ((i = bis.read()) != -1) {
                    bos.write(i);
                }
            }
        }
        catch ( IOException e ) {
            log.warn("Unable to save virtual tour", e);
            outputFile = null;
        }
        finally {
            try
            {
                // The output is flushed and closed before the input is closed.
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (bis != null)
                    bis.close();
            }
            catch (IOException io)
            {
                log.warn("Error Flushing in virtual tours.");
            }
        }

        return  outputFile;
    }


    /**
     * Saves an image
     * @param image
     * @param outputFile
     * @param quality
     * @param height
     * @param width
     * @throws IOException
     */
    private void saveImage( Image image, File outputFile, float quality, int height, int width) 
    throws IOException 
    {
        // Toolkit images load asynchronously, and getWidth and getHeight return -1 until the size
        // is known; waiting on ID 0 blocks until loading ends or fails. An interrupt is logged and
        // scaling goes on with whatever size is known.
        MediaTracker mediaTracker = new MediaTracker(new Container());
        mediaTracker.addImage(image, 0);
        try {
            mediaTracker.waitForID(0);
        } catch (InterruptedException e) {
            log.warn("Image API error", e);
        }

        int thumbWidth = width;
        int thumbHeight = height;
        double thumbRatio = (double)thumbWidth / (double)thumbHeight;
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        double imageRatio = (double)imageWidth / (double)imageHeight;
        // A -1 on one side gives a negative ratio, which is treated as square.
        if (imageRatio < 0.0) imageRatio = 1.0;
        // Fits the image inside the box keeping its aspect ratio: for a 250x250 box and an 800x600
        // source, the ratio 1.33 exceeds 1.0, so width stays 250 and height is (int)(250 / 1.33) =
        // 187; a 600x800 source gives 187x250. Sources smaller than the box are scaled up.
        if (thumbRatio < imageRatio) {
            thumbHeight = (int)(thumbWidth / imageRatio);
        } else {
            thumbWidth = (int)(thumbHeight * imageRatio);
        }
        // draw original image to thumbnail image object and
        // scale it to the new size on-the-fly
        BufferedImage thumbImage = new BufferedImage(thumbWidth, 
                thumbHeight, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel; drawImage scales the whole source into the box in one
        // call with bilinear interpolation.
        Graphics2D graphics2D = thumbImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(image, 0, 0, thumbWidth, thumbHeight, null);

        File dir = outputFile.getParentFile();
        if (!dir.exists())
            dir.mkdirs();

        outputFile.createNewFile();
        ImageOutputStream outs = ImageIO.createImageOutputStream(outputFile);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        writer.setOutput(outs);
        ImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
        // Explicit mode must be set first, or setCompressionQuality throws IllegalStateException.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        IIOImage newThumbImage = new IIOImage(thumbImage, null, null); 

        try {
            writer.write(null, newThumbImage,param);
        }
        finally {
            // Writer and stream are released even when write throws; the exception still reaches
            // the callers, which log it.
            writer.dispose();
            outs.close();
        }
    }

    /**
     * Be careful with this method URL will be opened
     * @param urlString - String url connection to test
     * @return - boolean, true if successful
     */

    public static boolean testConnectivity(String urlString){
        // MalformedURLException is an IOException, so an unparsable string gives false with a
        // stack trace.
        try {
            URL url = new URL(urlString);
            return testConnectivity(url);
        }
        catch(IOException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Be careful with this method URL will be opened
     * @param theUrl - URL url connection to test
     * @return - boolean, true if successful
     */


    public static boolean testConnectivity(URL theUrl) {        
        // Makes a real request with "Connection: close" and returns true only for status 200. Any
        // IOException is logged and gives false, with code still -1 in the message when no status
        // was read.
        HttpURLConnection connection = null;
        boolean result = true;
        int code = -1;
        try {
             connection = (HttpURLConnection)theUrl.openConnection();          
            connection.setRequestProperty("Connection", "close");
            connection.connect();
            code = connection.getResponseCode();
            result = ( code == HttpURLConnection.HTTP_OK );
            connection.disconnect();
        } catch (IOException e) {
            log.error("Returned status = " + code + " when trying [" + theUrl + "]",e);
            result = false;
        }
        return result; 
    }

    /**
     * Only the exact protocol "http" is fetched, so https URLs are logged as unsupported and give
     * null. After a 200 from testConnectivity, Toolkit.getImage returns an image that loads lazily
     * on its own request; load errors show up only when saveImage waits on it.
     */
    protected Image downloadImage(URL url) {
        Image image = null;
        try {
            String protocol = url.getProtocol();
            if ("http".equals(protocol)) {
                if (testConnectivity(url)) {
                    log.debug("Getting image from : " + url);
                    image = Toolkit.getDefaultToolkit().getImage(url);
                }
                else {
                    log.warn("Failed to connect to " + url);
                }
            }
            else {
                log.warn("MultimediaObject associated with " +
                        url + " uses a protocol not supported");
            }
        }
        catch (Exception e) {
            log.warn("downloadImages: " + e.toString());
        }
        return image;
    }
}
