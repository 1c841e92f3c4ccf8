/*
 * Shows a dialog for choosing the article font size and font type, with a WebView that previews a
 * sample heading and quotation in the article stylesheet. The slider and the font button change
 * only local state and redraw the preview, and only OK writes both values to AppSettings, so
 * cancelling discards them. show must run first, since it inflates the views that updatePreview
 * reads.
 */
package net.galdevan.wiki.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.browser.ArticleHtmlBuilder;
import net.galdevan.wiki.color.FontStyles;

public class TextSizeDialog {

    WebView previewView;
    ImageButton fontTypeButton;
    SeekBar sizeSlider;
    Activity activity;

    /**
     * Replaced by the stored font type in the constructor and cycled by the font button.
     */
    int fontType = 1;
    /**
     * -1 cannot equal a slider size, which is at least 1, so the first updatePreview call always
     * renders.
     */
    double lastSize = -1;
    int lastFontType = -1;

    public TextSizeDialog(Activity activity) {
        this.activity = activity;
        fontType = AppSettings.getFontType();
    }

    private void updatePreview() {
        final double size = getSliderFontSize();
        // Skips reloading the WebView when neither size nor font changed, e.g. progress 20 and 21
        // both give size 11.
        if (size == lastSize && fontType == lastFontType)
            return;
        lastSize = size; lastFontType = fontType;

        // load example text
        String url = "http://"+AppSettings.getLanguage()+".m.wikipedia.org/wiki/Edward_Snowden";
        String snowden = "I don't want to live in a <a href='http://en.m.wikipedia.org/wiki/World'>world</a> where everything that I say, everything I do, everyone I talk to, every expression of creativity or love or friendship is recorded. -- <a href='"+url+"'>Edward Snowden</a>";
        // Users whose system language is Russian see a Russian quotation instead.
        if (AppSettings.systemLanguage().equals("ru"))
            snowden = "«Я готов пожертвовать всем этим, потому что не могу со спокойной совестью позволить правительству США нарушать приватность, свободу Интернета и основные свободы людей во всём мире с помощью этой громадной системы слежки, которую они втайне разрабатывают»" +
                    " -- <a href=\"http://ru.m.wikipedia.org/wiki/Сноуден,_Эдвард\">Эдвард Сноуден</a>";
        String text = "<h2>"+activity.getString(R.string.preferences_text_title)+"</h2>" +
                "<p style='margin-top:-0.7em'>"+snowden+"</p>";

        // display page
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        htmlBuilder.append("<html><head>");
        // The stylesheet comes from ArticleHtmlBuilder with the previewed size and font type.
        ArticleHtmlBuilder.appendStyleSheet(htmlBuilder, null, size, fontType);
        htmlBuilder.append("</head><body style='padding:4px'>").append(text).append("</body></html>");

        previewView.loadDataWithBaseURL(null, htmlBuilder.toString(), "text/html", "UTF-8", null);
    }

    private int getSliderFontSize() {
        // Maps progress 0–100 to sizes 1–51 in half steps, truncated, e.g. progress 19 gives 10.5,
        // returned as 10.
        return (int)( sizeSlider.getProgress()/2.0+1 );
    }

    public void show() {
        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.dialog_textsize, null);
        previewView = (WebView) view.findViewById(R.id.text);
        fontTypeButton = (ImageButton) view.findViewById(R.id.button_fonttype);
        sizeSlider = (SeekBar) view.findViewById(R.id.slider);

        // Set up the view
        sizeSlider.setMax(100);
        // Inverse of getSliderFontSize: size 10 gives progress 19, which maps back to 10.
        sizeSlider.setProgress( (int) (AppSettings.getFontSize() * 2.0 - 1.0) );
        // Drawn once before the listener is attached, so the dialog opens showing the current
        // settings.
        updatePreview();

        sizeSlider.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        if (!AppSettings.isDarkTheme() && Build.VERSION.SDK_INT >= 11)
            fontTypeButton.setImageResource(R.drawable.ic_action_font_faces_light);
        fontTypeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances to the next font type, wrapping past getDefaultFont back to 1 and
                // skipping unsupported types; e.g. with getDefaultFont 3 and current type 3 it
                // tries 4, wraps to 1, and stops there if 1 is supported.
                fontType++;
                while (true) {
                    if (fontType > FontStyles.getDefaultFont())
                        fontType = 1;

                    if (FontStyles.isFontSupported(fontType)) {
                        updatePreview();
                        break;
                    }

                    fontType++;
                }
            }
        } );

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);
        dialog.positiveText(android.R.string.ok);
        dialog.callback( new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog shownDialog) {
                // The saved size is the same truncated slider size shown in the preview.
                AppSettings.setFontSize(getSliderFontSize());
                AppSettings.setFontType(fontType);
                super.onPositive(shownDialog);
            }
        } );
        dialog.negativeText(android.R.string.cancel);

        if (AppSettings.isDarkTheme()) {
            dialog.theme(Theme.DARK);
            dialog.backgroundColor(0xFF333333);
        } else
            dialog.theme(Theme.LIGHT);
        dialog.customView(view, false); // false, to allow WebView scroll
        dialog.show();

        // A tapped link is not opened in the preview: the activity finishes with result code 3 and
        // an "open_url" intent carrying the url, leaving the caller to open it.
        previewView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent();
                i.setAction("open_url");
                i.putExtra("url",url);
                activity.setResult(3,i);
                activity.finish();
                return true;
            }
        } );
    }
}
