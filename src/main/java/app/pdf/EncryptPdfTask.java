/*
 * Re-saves the PDF at the activity's selectedPath into the target uri through an iText reader and
 * stamper, using AES-128 encryption chosen by which passwords are non-blank. The source is opened
 * with the user password bytes, and the permissions come from the activity's permissionFlags. An
 * I/O or PDF error dismisses the progress dialog, shows processerr and stops. In every other case
 * an OpenPdfTask for uri is posted to the UI thread, including when selectedPath is empty and
 * nothing is written.
 */
package app.pdf;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garsano.pdfview.EncryptPdfActivity;
import com.garsano.pdfview.EncryptPdfWorker;
import com.garsano.pdfview.R;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class EncryptPdfTask implements Runnable {

    public final EncryptPdfWorker host;
    public final Uri uri;
    public final String userPassword;
    public final String ownerPassword;


    @Override
    public void run() {
        EncryptPdfActivity enc = host.activity;
        int permissions = enc.permissionFlags;
        if (!enc.selectedPath.equals("")) {
            FileOutputStream fos = null;
            FileChannel inputChannel = null;
            try {
                fos = (FileOutputStream) enc.getContentResolver().openOutputStream(uri);

                inputChannel = ((FileInputStream) enc.getContentResolver().openInputStream(Uri.parse(enc.selectedPath))).getChannel();
                com.itextpdf.text.pdf.RandomAccessFileOrArray sourceFile;
                // Sources up to 67108864 bytes (64 MiB) go through FileChannelRandomAccessSource,
                // and larger ones through the factory's createBestSource.
                if (inputChannel.size() <= 67108864L)
                    sourceFile = new com.itextpdf.text.pdf.RandomAccessFileOrArray(new com.itextpdf.text.io.GetBufferedRandomAccessSource(new com.itextpdf.text.io.FileChannelRandomAccessSource(inputChannel)));
                else {
                    sourceFile = new com.itextpdf.text.pdf.RandomAccessFileOrArray(new com.itextpdf.text.io.GetBufferedRandomAccessSource(new com.itextpdf.text.io.RandomAccessSourceFactory().createBestSource(inputChannel)));
                }
                // The reader always gets the userPassword bytes, even when that password is blank.
                com.itextpdf.text.pdf.PdfReader pdoc = new com.itextpdf.text.pdf.PdfReader(sourceFile, userPassword.getBytes());

                // The stamper writes into fos, and the encrypted output is completed only when
                // writer.close() runs.
                com.itextpdf.text.pdf.PdfStamper writer = new com.itextpdf.text.pdf.PdfStamper(pdoc, fos);

                // The checks trim, but the untrimmed bytes are passed. If only the user password
                // is set, it serves as both passwords with 3900 instead of permissionFlags. If
                // neither is set, setEncryption() is not called.
                if (!userPassword.trim().equals("") && !ownerPassword.trim().equals(""))
                    writer.setEncryption(userPassword.getBytes(), ownerPassword.getBytes(), permissions, PdfWriter.ENCRYPTION_AES_128);
                else if (userPassword.trim().equals("") && !ownerPassword.trim().equals(""))
                    writer.setEncryption(null, ownerPassword.getBytes(), permissions, PdfWriter.ENCRYPTION_AES_128);
                else if (!userPassword.trim().equals("")) {
                    writer.setEncryption(userPassword.getBytes(), userPassword.getBytes(), 3900, PdfWriter.ENCRYPTION_AES_128);
                }

                // writer.close() comes before pdoc.close() because the stamper still reads from
                // the reader while it finishes the output.
                writer.close();
                pdoc.close();
            } catch (IOException | com.itextpdf.text.DocumentException e) {
                e.printStackTrace();
                enc.runOnUiThread(() -> {
                    enc.progressDialog.dismiss();
                    Toast.makeText(enc, R.string.processerr, Toast.LENGTH_SHORT).show();
                });
                return;
            } catch (NoClassDefFoundError error) {
                // A missing class is only logged. It skips the processerr path and falls through
                // to opening uri.
                error.printStackTrace();
                Log.e("err=", error.getMessage());
            } finally {
                // Closes the output stream and the channel on every path, including the early
                // return, and ignores any close errors.
                try {
                    if (fos != null) fos.close();
                    if (inputChannel != null) inputChannel.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Not reached when the write failed with an I/O or PDF error, which shows processerr instead.
        enc.runOnUiThread(new OpenPdfTask(this, uri));
    }

    /**
     * pickedUri is stored as uri, which is both the destination written here and the document
     * opened afterwards.
     */
    public EncryptPdfTask(EncryptPdfWorker host, Uri pickedUri, String userPassword, String ownerPassword) {
        this.host = host;
        this.uri = pickedUri;
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
    }
}
