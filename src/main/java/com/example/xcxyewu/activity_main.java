/*
 * Builds the three tab fragments, gives the second and third the page URL each loads, shows the
 * first at start, and wires the tab buttons and the goods button. The pages array holds every tab
 * for the life of the screen. Each tab click hides all added fragments before showing or adding
 * the chosen one, so only one tab is visible at a time.
 */
package com.example.xcxyewu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * The main screen: the three pages as tabs, and the goods list.
 */
public class activity_main extends AppCompatActivity {
    private Fragment[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragment_page2 page2 = fragment_page2.newInstance();
        page2.url = "https://cdn.storefront.example/wechat.php/show/lists/app/1";
        fragment_page3 page3 = fragment_page3.newInstance();
        page3.url = "https://cdn.storefront.example/wechat.php/show/service/app/1";
        // Order matters: index 0 is the start page, and indexes 1 and 2 match the tab calls below.
        pages = new Fragment[]{new fragment_page1(), page2, page3};
        // commitNow adds the first page synchronously, so it already counts as added when a tab
        // click checks isAdded.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, pages[0])
                .commitNow();
        tab(R.id.tab_page1, 0);
        tab(R.id.tab_page2, 1);
        tab(R.id.tab_page3, 2);
        findViewById(R.id.open_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity_main.this, activity_products.class));
            }
        });
    }

    /**
     * Shows page index when button is tapped; a page is added the first time it is shown and
     * hidden, not destroyed, when another is shown.
     */
    private void tab(int button, final int index) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                for (Fragment page : pages) {
                    if (page.isAdded()) {
                        transaction.hide(page);
                    }
                }
                // A page added earlier keeps its state and is simply shown again. Otherwise it is
                // added now.
                if (pages[index].isAdded()) {
                    transaction.show(pages[index]);
                } else {
                    transaction.add(R.id.main_container, pages[index]);
                }
                transaction.commit();
            }
        });
    }
}
