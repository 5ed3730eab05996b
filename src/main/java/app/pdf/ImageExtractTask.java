/*
 * Saves each image stream of the selected PDF as a file in a new "imagesfrompdf" folder inside a
 * document tree the user picked. The whole PDF is read into memory and opened with iText using the
 * activity's password. The task then walks every cross-reference entry and writes each image it
 * can decode. All UI feedback is posted back with runOnUiThread, so the task is meant to run off
 * the UI thread.
 */
package app.pdf;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.pdfview.ExtractImagesActivity;
import com.garsano.pdfview.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageExtractTask implements Runnable {
    public ImageExtractTask(ExtractImagesActivity.FolderPickedCallback owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }
    
    @Override
    public void run() {
        ExtractImagesActivity activity =owner.activity;
    DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, uri);

     // Each run creates a new folder, so repeated extractions do not write into an earlier folder.
     DocumentFile outDir = pickedDir.createDirectory("imagesfrompdf");
     try {
      
        // The file is the entry at selectedIndex in filteredItems, and its stored path is parsed
        // as a content URI.
        InputStream inputStream= activity.getContentResolver().openInputStream(Uri.parse(activity.filteredItems.get(activity.selectedIndex).path));

       byte[] b;
       try {
           // The bytes are buffered in full because the reader needs random access. Memory use
           // therefore grows with the size of the PDF.
           b = com.itextpdf.text.io.StreamUtil.inputStreamToArray(inputStream);
       } finally {
           try {
               inputStream.close();
           } catch (IOException ignored) {
           }
       }
        RandomAccessFileOrArray reader =new RandomAccessFileOrArray(new com.itextpdf.text.io.RandomAccessSourceFactory().createSource(b));
     
        // An empty password becomes null, which opens the document without a user password.
        com.itextpdf.text.pdf.PdfReader pdfReader =new com.itextpdf.text.pdf.PdfReader(reader,activity.password.equals("")?null:activity.password.getBytes());
        com.itextpdf.text.pdf.parser.PdfImageObject imagedata=null;
        int xrefSize =pdfReader.getXrefSize();
        // Save every image stream of the document as a file in the output folder
        for(int j=0;j<xrefSize;j++){
        // Unused or free cross-reference entries return null, which the check below skips.
        com.itextpdf.text.pdf.PdfObject obj=  pdfReader.getPdfObject(j);
         if(obj!=null&&obj.isStream()) {
             com.itextpdf.text.pdf.PRStream stream = (com.itextpdf.text.pdf.PRStream) obj;
             com.itextpdf.text.pdf.PdfObject subtype = stream.get(com.itextpdf.text.pdf.PdfName.SUBTYPE);
             // The Subtype is matched to /Image by string form. Streams of any other kind, such as
             // fonts or page content, are ignored.
             if(subtype != null&&subtype.toString().equals(com.itextpdf.text.pdf.PdfName.IMAGE.toString() )) {
                 try {
                     // Images whose filter iText cannot decode throw UnsupportedPdfException. That
                     // image is logged and skipped while the loop continues.
                     imagedata =new com.itextpdf.text.pdf.parser.PdfImageObject(stream);
                 } catch (com.itextpdf.text.exceptions.UnsupportedPdfException e) {
                     e.printStackTrace();
                     imagedata = null;
                 }
                 if(imagedata !=null){
                     // The name is the object number plus one and iText's file type. For example,
                     // a JPEG in object 12 is saved as "13.jpg".
                     DocumentFile file =outDir.createFile("image/*",(j+1)+"."+imagedata.getFileType());
                     FileOutputStream outputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(file.getUri());
                     try {
                         outputStream.write(imagedata.getImageAsBytes(), 0,imagedata.getImageAsBytes().length);
                         outputStream.flush();
                     } finally {
                         outputStream.close();
                     }
                 }
             }
         }
        }
      
    } catch (com.itextpdf.text.exceptions.BadPasswordException e) {
        // BadPasswordException is caught before IOException because in this library it extends
        // IOException. With the wider catch first, this block could never be reached.
        activity.runOnUiThread(() -> {
         String txt = activity.getString(R.string.processerr);
         LayoutInflater inflater = activity.getLayoutInflater();
         View layout =inflater .inflate(R.layout.toast_layout,null );
         TextView text = layout.findViewById(R.id.txtsms);
         text.setText(txt);
         text.setTextColor(Color.WHITE);
         layout.setPadding(5,5,5,1);
         Toast toast = new Toast(activity);
         toast.setDuration(Toast.LENGTH_SHORT);
         toast.setView(layout);
         toast.show();
        });
    } catch (IOException e) {
        e.printStackTrace();
        activity.runOnUiThread(new OpenErrorToastTask(activity));
    }
    
         // This also runs after either catch block, so a completion toast follows any error toast.
         owner.activity.runOnUiThread(new ShowCompleteToast(this));
}
    public final ExtractImagesActivity.FolderPickedCallback owner;
    public final Uri uri;
    
}
