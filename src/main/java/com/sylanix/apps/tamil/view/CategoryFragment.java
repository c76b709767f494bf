/*
 * Shows one category's entries in a list and handles taps on them. Each row is filled from
 * categoryData.books, with a thumbnail fetched through Universal Image Loader. setCategoryData
 * must be called before the view is created, because onCreateView, initImageLoader and the adapter
 * all read categoryData. A tap in an apps category opens a market URI. Otherwise the book is
 * stored on ReaderApplication, and then either the matching shelf bookmark starts ReaderActivity
 * or BookActivity opens.
 */
package com.sylanix.apps.tamil.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.tamil.BookActivity;
import com.sylanix.apps.tamil.R;
import com.sylanix.apps.tamil.ReaderActivity;
import com.sylanix.apps.tamil.ReaderApplication;
import com.sylanix.apps.tamil.data.BookData;
import com.sylanix.apps.tamil.data.BookmarkData;
import com.sylanix.apps.tamil.data.CategoryData;

import java.util.List;

/** A category fragment containing a list view.
 * This class handles the category listview which lists the books (or apps) of a category
 * CategoryData contains the data of category
 * */
public class CategoryFragment extends Fragment {
    /**
     * Its isAppsCategory and isShelf flags pick the row layout, the thumbnail URL, the failure
     * image and what a tap does.
     */
    private CategoryData categoryData;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    public void setCategoryData(CategoryData categoryData) {
        this.categoryData = categoryData;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState) {

        // This has to run before the adapter is attached, because getView uses imageLoader and
        // imageOptions, and it already reads categoryData.
        initImageLoader();
        View fragView = inflater.inflate(R.layout.fragment_category, container, false);
        ListView listView = fragView.findViewById(R.id.lst_view_categ);
        BookPreviewAdapter adapter = new BookPreviewAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bookClicked(position);
            }
        });

        return fragView;
    }

    /** If a book is clicked handle the click otherwise if an app is clicked, start the market */
    private void bookClicked(int index) {
        /** apps are not books, so we can't start ReaderActivity on those apps' click.*/
        if (categoryData.isAppsCategory) {
            // The position matches the books list index, since getView fills row n from
            // categoryData.books.get(n).
            BookData bookData = categoryData.books.get(index);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + bookData.appId));
            startActivity(marketIntent);
        } else {
            // The book is stored on the application in both branches below; the BookActivity
            // intent carries no extras of its own.
            ReaderApplication application = (ReaderApplication) getActivity().getApplication();
            /** remember the selected book in the application */
            application.bookData = categoryData.books.get(index);
            /** if it's a Shelf Category book, we should open it
            for reading(Open ReaderActivity)
             */
            if (categoryData.isShelf) {
                int bookId = categoryData.books.get(index).id;
                List<BookmarkData> bookmarks = application.getShelfBooks();
                // The loop does not stop at a match, so every bookmark with this bookId starts a
                // ReaderActivity, and a book with no bookmark opens nothing.
                for (BookmarkData shelfBook : bookmarks) {
                    if (bookId == shelfBook.bookId) {
                        Intent readBookIntent = new Intent(getActivity(), ReaderActivity.class);
                        // The bookmark writes its own values into the intent before the reader
                        // starts.
                        shelfBook.setValuesToIntent(readBookIntent);
                        startActivity(readBookIntent);
                    }
                }
            }
            /** otherwise open the page of the selected book
             */
            else {
                Intent bookPageIntent = new Intent(getActivity(), BookActivity.class);
                startActivity(bookPageIntent);
            }
        }
    }

    /** config ImageLoader & options; loads img from internet, caches in local memory, and also
     * in disk (so that another attempt to load this img will not hit internet again) */
    private void initImageLoader() {
        // The config is built on every call but used only when the shared singleton is not yet
        // initialised, so the first fragment's context configures it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // Options are rebuilt per fragment so the failure image suits this category: no_app for
        // apps and no_image for books.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnFail(categoryData.isAppsCategory ? R.drawable.no_app : R.drawable.no_image)
                .build();
    }

    /**
     * Holds a row's views in the row's tag so recycled rows skip findViewById; readNowTextView is
     * filled only for the book layout.
     */
    private class ViewHolder {
        ImageView thumbnail;
        TextView titleTextView;
        TextView descTextView;
        TextView authorTextView;
        TextView readNowTextView;
    }

    /** implemented to bind listview item with loaded data to set data for each item */
    private class BookPreviewAdapter extends ArrayAdapter<String> {

        public BookPreviewAdapter() {
            // No backing array is given; getCount and getView read categoryData.books directly,
            // and getView inflates its own layouts.
            super(CategoryFragment.this.getContext(), R.layout.view_book_preview);
        }

        /**
         * The row count follows the books list, so an empty list shows no rows.
         */
        public int getCount() {
            return categoryData.books.size();
        }

        @Override
        public @NonNull View getView(
                int position,
                @Nullable View convertView,
                @NonNull ViewGroup parent) {

            BookData data = categoryData.books.get(position);
            ViewHolder holder;
            // A recycled row is assumed to have this category's layout, which holds because one
            // fragment shows only one category.
            if (convertView == null) {
                holder = new ViewHolder();
                if (categoryData.isAppsCategory) {
                    convertView = getLayoutInflater().inflate(R.layout.view_app_preview, parent, false);
                    holder.thumbnail = convertView.findViewById(R.id.img_app_thumbnail);
                    holder.titleTextView = convertView.findViewById(R.id.txt_app_title);
                    holder.authorTextView = convertView.findViewById(R.id.txt_app_author);
                    holder.descTextView = convertView.findViewById(R.id.txt_app_desc);

                } else {
                    convertView = getLayoutInflater().inflate(R.layout.view_book_preview, parent, false);
                    holder.thumbnail = convertView.findViewById(R.id.img_book_thumbnail);
                    holder.titleTextView = convertView.findViewById(R.id.txt_book_title);
                    holder.authorTextView = convertView.findViewById(R.id.txt_book_author);
                    holder.descTextView = convertView.findViewById(R.id.txt_book_desc);
                    holder.readNowTextView = convertView.findViewById(R.id.txt_read_now);
                }
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                // The old picture is cleared before the new load so a reused row does not show
                // another entry's thumbnail meanwhile; no_image is used here even for apps.
                holder.thumbnail.setImageResource(R.drawable.no_image);
            }

            holder.titleTextView.setText(data.title);
            holder.descTextView.setText(data.desc);
            if (!categoryData.isAppsCategory) {
                // The URL comes from the book id, so id 42 loads .../store/books/42.png.
                imageLoader.displayImage("http://bookstore.example/store/books/" + data.id + ".png", holder.thumbnail, imageOptions);
                holder.authorTextView.setText(data.author);
                // The "read now" label appears only on shelf rows, where a tap opens the reader
                // directly.
                if (categoryData.isShelf) {
                    holder.readNowTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.readNowTextView.setVisibility(View.GONE);
                }

            } else {
                // App thumbnails append appImgURL to the promo path, and the author field is left
                // as the layout set it.
                imageLoader.displayImage("http://bookstore.example/promo/images/" + data.appImgURL, holder.thumbnail, imageOptions);
            }

            return convertView;
        }
    }
}
