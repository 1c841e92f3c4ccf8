package net.galdevan.wiki.articlelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import net.galdevan.wiki.R;
import net.galdevan.wiki.color.UiUtils;

/**
 * The saved articles (page 0) and the history (page 1); a pick is returned under "article".
 */
public class ArticlesActivity extends AppCompatActivity {

    public static Intent newIntent(Context context, int page) {
        return new Intent(context, ArticlesActivity.class).putExtra("page", page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        ArticlesPagerAdapter adapter = new ArticlesPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(getIntent().getIntExtra("page", 0));
        setTitle(adapter.getPageTitle(pager.getCurrentItem()));
    }
}
