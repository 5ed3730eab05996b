package app.pdf;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import c.e.b.u0.x3;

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
    Uri treeUri = this.uri;
    // Output files are named from the object index plus one and the image's extension, so object 4
    // becomes "5.<ext>".
    b.l.a.a_2 pickedDir = b.l.a.a_2.d(activity, treeUri);

     b.l.a.a_2 outDir = pickedDir.a("imagesfrompdf");
     try {
      
        InputStream inputStream= activity.getContentResolver().openInputStream(Uri.parse(activity.filteredItems.get(activity.selectedIndex).path));

       byte[] b;
       // Closed in finally so the stream is released even when reading fails. A failure while
       // closing is ignored.
       try {
           b = c.e.b.s0.m.c(inputStream);
       } finally {
           try {
               inputStream.close();
           } catch (IOException ignored) {
           }
       }
        x3 reader =new x3(new c.e.b.s0.a_2(b));
     
        // An empty password is passed as null rather than as zero bytes.
        c.e.b.u0.c3 pdfDocument2 =new c.e.b.u0.c3(reader,activity.password.equals("")?null:activity.password.getBytes());
        c.e.b.u0.r4.p imagedata=null;
        int nop =pdfDocument2.A();
        // Save every image stream of the document as a file in the output folder
        for(int j=0;j<nop;j++){
        c.e.b.u0.k2 obj=  pdfDocument2.r(j);
         // Only stream objects whose subtype matches the image name are written. Other objects are
         // skipped.
         if(obj!=null&&obj.P()) {
             c.e.b.u0.l0 str = (c.e.b.u0.l0) obj;
             c.e.b.u0.k2 subtype = str.U(c.e.b.u0.f2.A6);
             if(subtype != null&&subtype.toString().equals(c.e.b.u0.f2.b3.toString() )) {
                 try {
                     imagedata =new c.e.b.u0.r4.p(str,c.e.b.u0.c3.y(str),null);
                 } catch (c.e.b.r0.e_2 e) {
                     e.printStackTrace();
                 }
                 if(imagedata !=null){
                     b.l.a.a_2 file =outDir.b("image/*",(j+1)+"."+imagedata.l.e);
                     FileOutputStream outputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(((b.l.a.c_2)file).b_4);
                     outputStream.write(imagedata.b, 0,imagedata.b.length);
                     outputStream.flush();
                     outputStream.close();
                 }
             }
         }
        }
      
    } catch (c.e.b.r0.a_2 e) {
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
    } catch (IOException e) {
        e.printStackTrace();
        activity.runOnUiThread(new OpenErrorToastTask(activity));
    }
    
         // Posted after success and after either caught error, so completion is always shown
         // unless an unchecked exception escapes.
         owner.activity.runOnUiThread(new ShowCompleteToast(this));
}
    public final ExtractImagesActivity.FolderPickedCallback owner;
    public final Uri uri;
    
}
