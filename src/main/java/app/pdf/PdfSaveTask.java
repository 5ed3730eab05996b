package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import c.e.b.u0.d4;
import c.e.b.u0.x3;

import com.garsano.pdfview.PdfViewActivity;
import com.garsano.pdfview.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Writes the pending drawings, ink, markup and text annotations into a temporary copy of fileUri.
 * It then drops annotations matching pageStats and copies the result back over fileUri. The
 * outcome is reported with a toast on the UI thread.
 */
public class PdfSaveTask implements Runnable {

    public final PdfViewActivity activity;

    @Override
    public void run() {
        // Every save reuses this same file in the external cache.
        String destFile = activity.getExternalCacheDir() + File.separator + "tempf.pdf";
        boolean failed = false;
        File tempf = new File(destFile);
        try {
            x3 pdfReader2;
            FileChannel inputChannel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.fileUri)).getChannel();
            // Inputs up to 64 MiB (67108864 bytes) are wrapped in d_2, larger ones in j.
            if (inputChannel.size() <= 67108864L)
                pdfReader2 = new x3(new c.e.b.s0.e_2(new c.e.b.s0.d_2(inputChannel)));
            else {
                pdfReader2 = new x3(new c.e.b.s0.e_2(new c.e.b.s0.j(inputChannel)));
            }
            // An empty password is passed as null rather than as zero bytes.
            c.e.b.u0.c3 pdfDocument2 = new c.e.b.u0.c3(pdfReader2, activity.password.equals("") ? null : activity.password.getBytes());


            c.e.b.u0.l3 writer2 = new c.e.b.u0.l3(pdfDocument2, new FileOutputStream(tempf));

            float xShow = 0, yShow = 0;
            if (activity.drawings.size() > 0) {
                for (DrawConfig dc : activity.drawings) {
                    // Only drawings with visible false are written. Each one is set to true
                    // afterwards, so the next save skips it.
                    if (!dc.visible) {
                        ArrayList<float[]> pointsList = new ArrayList<>();
                        for (Quad q : dc.annotations) {
                            c.e.b.g0 rc = q.rect;
                            // Eight floats per quad, as the corners (e,f), (g,f), (e,h), (g,h).
                            float[] points = new float[]{rc.e, rc.f, rc.g, rc.f, rc.e, rc.h, rc.g, rc.h};
                            pointsList.add(points);
                        }
                        c.e.b.u0.r0 pa = new c.e.b.u0.r0(writer2.a, dc.padding);
                        c.e.b.u0.t0 polyPoints = new c.e.b.u0.t0();
                        // fillColor 0 and 1 pick distinct names, and any other value falls to the
                        // third.
                        if (dc.fillColor == 0)
                            pa.i0(c.e.b.u0.f2.A6, c.e.b.u0.f2.U2);
                        else if (dc.fillColor == 1) {
                            pa.i0(c.e.b.u0.f2.A6, c.e.b.u0.f2.s6);
                        } else
                            pa.i0(c.e.b.u0.f2.A6, c.e.b.u0.f2.x7);

                        for (float[] points : pointsList) {
                            for (int i = 0; i < points.length; i++) {
                                c.e.b.u0.h2 t = new c.e.b.u0.h2((double) points[i]);
                                polyPoints.h.add(t);
                            }
                        }
                        pa.i0(c.e.b.u0.f2.u5, polyPoints);
                        pa.n0(new c.e.b.e_2(dc.color));
                        pa.p0(4);
                        dc.visible = true;
                        writer2.a(pa, dc.lineWidth);
                    }
                }
            }
            for (InkAnnotation ia : activity.inkAnnots) {
                if (ia.closed && !ia.selected) {
                    // Pages here are numbered from 1, hence pageIndex+1.
                    xShow = pdfDocument2.p(ia.pageIndex+1).e();
                    yShow = pdfDocument2.p(ia.pageIndex+1).l();

                    float[] points = new float[ia.paths.size() * 2];
                    int counter = 0;
                    for (ZoomState zs : ia.paths) {
                        // scaleX and scaleY are percentages. With scaleX 50 and yShow 600, xm is
                        // 300. yPol measures from xShow downward, so ym 100 with xShow 800 gives
                        // 700.
                        float xm = (float) (zs.scaleX * yShow / 100);
                        float ym = (float) (zs.scaleY * xShow / 100f);
                        float yPol = (float) (xShow - ym);
                        points[counter++] = xm;
                        points[counter++] = yPol;
                    }

                    // A path with no points makes this index throw. The save then fails and shows
                    // the error toast.
                    float x = points[0];
                    float y = points[0];

                    // x ends as the smallest even-index value and y as the largest. x1 and y1
                    // below do the same over the odd indexes. For points (10,20),(30,5) this gives
                    // x=10, y=30, x1=5, y1=20, and the rect is (10, -5, 30, 20).
                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 == 0) {
                            if (x > points[i])
                                x = points[i];
                        }
                    }
                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 == 0) {
                            if (y < points[i])
                                y = points[i];
                        }
                    }
                    float x1 = points[1];
                    float y1 = points[1];

                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 != 0) {
                            if (x1 > points[i])
                                x1 = points[i];
                        }
                    }
                    for (int i = 0; i < points.length; i++) {
                        if (i % 2 != 0) {

                            if (y1 < points[i])
                                y1 = points[i];
                        }
                    }
                    float[][] pointsh = new float[][]{points};
                    c.e.b.g0 rct = new c.e.b.g0(x, x1 - 10, y, y1);
                    c.e.b.u0.r0 r = c.e.b.u0.r0.k0(writer2.a, rct, "", pointsh);
                    r.i0(c.e.b.u0.f2.P4, r.m.R(ia.pageIndex+1));
                    r.n0(new c.e.b.e_2(ia.color));
                    r.p0(4);
                    r.i0(c.e.b.u0.f2.Z, new c.e.b.u0.y0(ia.strokeWidth / 2f, 0, null));
                    writer2.a(r, ia.pageIndex+1);
                    // Marks the ink as written, so the loop's !selected test skips it next time.
                    ia.selected = true;
                }
            }
            for (MarkupAnnotation ma : activity.markupAnnots) {
                if (!ma.hidden) {
                    float xShow0 = pdfDocument2.p(ma.pageIndex+1).e();
                    float yShow0 = pdfDocument2.p(ma.pageIndex+1).l();
                    activity.writeHighlight(ma, xShow0, yShow0, writer2);
                    // hidden marks the markup as written, so later saves skip it.
                    ma.hidden = true;
                }
            }
            if (activity.textAnnots.size() > 0) {
                for (TextAnnotation txt : activity.textAnnots) {
                    if (txt.pending) {
                        float xShow0 = pdfDocument2.p(txt.pageIndex+1).e();
                        float yShow0 = pdfDocument2.p(txt.pageIndex+1).l();

                        // The font file is read from assets/ under txt.fontName, with Identity-H
                        // encoding.
                        c.e.b.u0.d_2 dfp = c.e.b.u0.d_2.e("assets/" + txt.fontName, "Identity-H", true);
                        ArrayList<c.e.b.u0.d_2> fontsList2 = new ArrayList<>();
                        fontsList2.add(dfp);
                        RectF bn = txt.bounds;
                        // Screen bounds are scaled by yShow0/scaleX across and by xShow0/scaleY
                        // down, with y flipped against xShow0. The left and lower edges get an
                        // extra 10 units. With left 500, scaleX 1000 and yShow0 600, xl is 290.
                        float xl = bn.left * yShow0 / activity.scaleX + (-10);
                        float yt = xShow0 - bn.bottom * xShow0 / activity.scaleY + (-10);
                        float xr = bn.right * yShow0 / activity.scaleX;
                        float yb = xShow0 - bn.top * xShow0 / activity.scaleY;

                        c.e.b.g0 bounds = new c.e.b.g0(xl, yt, xr, yb);
                        d4 textAnnotation = new d4(writer2.a, bounds, null);
                        textAnnotation.j = txt.text;
                        textAnnotation.g = 14f;
                        textAnnotation.v = c.e.b.u0.d_2.e("Helvetica", "Cp1252", false);
                        textAnnotation.e = new c.e.b.e_2(txt.color);
                        textAnnotation.n_2 = 4096;
                        textAnnotation.s = 2f;
                        textAnnotation.t = 2f;
                        textAnnotation.h = 4;
                        textAnnotation.u = fontsList2;
                        c.e.b.u0.s0 textAppearance = textAnnotation.i();
                        c.e.b.u0.b1 border = new c.e.b.u0.b1(null);
                        c.e.b.u0.r0 freeTextAnnotation = writer2.a.E(bounds, c.e.b.u0.f2.t2);

                        freeTextAnnotation.i0(c.e.b.u0.f2.G0, new c.e.b.u0.o3(null, "UnicodeBig"));
                        freeTextAnnotation.o0(border);
                        freeTextAnnotation.m0(c.e.b.u0.f2.g4, textAppearance);

                        writer2.a(freeTextAnnotation, txt.pageIndex+1);

                        // Cleared after writing, so a text annotation is added once.
                        txt.pending = false;
                    }
                }
            }
            // remove annotations whose lower-left corner matches a recorded one
            float x5 = 0, y5;
            c.e.b.u0.t0 annotsArray = null;
            int lastPageNumber = -1;
            // The annots array is fetched again only when count differs from the previous entry's.
            // Entries for one page should therefore be adjacent.
            for (PageStats pageStats : activity.pageStats) {
                int pageNumber = pageStats.count;
                if (lastPageNumber != pageNumber) {
                    annotsArray = pdfDocument2.m(pageNumber + 1).V(c.e.b.u0.f2.w);
                    lastPageNumber = pageStats.count;
                }
                x5 = pageStats.rect.e;
                y5 = pageStats.rect.f;

                if (annotsArray != null) {
                    for (int i5 = 0; i5 < annotsArray.size(); i5++) {
                        c.e.b.u0.j1 annotDictionary = annotsArray.Z(i5);
                        if (annotDictionary != null) {
                            c.e.b.u0.t0 rectArray = annotDictionary.V(c.e.b.u0.f2.B5);
                            if (rectArray != null) {
                                float xmin = (float) (rectArray.d0(0).h);
                                float ymin = (float) (rectArray.d0(1).h);
                                // Matching uses exact float equality on the first two rect values.
                                if (xmin == x5 && ymin == y5) {
                                    annotsArray.i0(i5);
                                }
                            }
                        }
                    }
                }
            }

            activity.dirty=false;

            // writer2.b() runs before pdfDocument2.c(). The temp file is copied only after both
            // succeed.
            writer2.b();
            pdfDocument2.c();
        } catch (Exception pdfE) {
            pdfE.printStackTrace();
            failed = true;
        }
        // On failure fileUri is not written to, and only the error toast appears.
        if (!failed) {
            try {
                // copy the temporary file back over the opened document
                FileInputStream inStream = new FileInputStream(tempf);
                FileOutputStream outStream = (FileOutputStream) activity.getContentResolver().openOutputStream(activity.fileUri);
                // A null stream returns silently, with no toast, and the temp file stays.
                if (outStream == null)
                    return;
                byte[] buf = new byte[4096];
                int len;
                while ((len = inStream.read(buf, 0, buf.length)) != -1) {
                    outStream.write(buf, 0, len);
                }
                outStream.flush();
                inStream.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.btClear != null)
                            activity.btClear.setVisibility(View.GONE);
                        if (activity.btColor!=null)
                            activity.btColor.setVisibility(View.GONE);
                        String t = activity.getString(R.string.savdrawing);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View v = inflater.inflate(R.layout.toast_layout, null);
                        TextView tv = (TextView) v.findViewById(R.id.txtsms);
                        tv.setText(t);
                        tv.setTextColor(Color.WHITE);
                        v.setPadding(5, 5, 5, 1);
                        Toast t1 = new Toast(activity);
                        t1.setDuration(Toast.LENGTH_SHORT);
                        t1.setView(v);
                        t1.show();
                        // The temp file is deleted only on this success path.
                        tempf.delete();

                        // shareAfterSave is reset so sharing happens once per request.
                        if (activity.shareAfterSave){
                            activity.shareFile("application/pdf", activity.fileUri);
                            activity.shareAfterSave=false;
                        }

                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String t = activity.getString(R.string.saverr);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View v = inflater.inflate(R.layout.toast_layout, null);
                    TextView tv = (TextView) v.findViewById(R.id.txtsms);
                    tv.setText(t);
                    tv.setTextColor(Color.WHITE);
                    v.setPadding(5, 5, 5, 1);
                    Toast t1 = new Toast(activity);
                    t1.setDuration(Toast.LENGTH_SHORT);
                    t1.setView(v);
                    t1.show();
                }
            });

    }

    public PdfSaveTask(PdfViewActivity activity) {
        this.activity = activity;
    }
}
