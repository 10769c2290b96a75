/*
 * Shows the shop passed in the "shop_data" extra: name, phone, a joined address, an optional
 * distance and category, and a logo loaded by Universal Image Loader. On first creation the one
 * shop is wrapped in a ShopDtoList and handed to a LocationFragment in the map frame. After
 * recreation the fragment manager brings that fragment back by itself. onClick serves both the
 * custom action-bar back button and the address, which opens LocationActivity.
 */
package com.dalrolio.rs.actvities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.common.dtos.ShopDtoList;
import com.dalrolio.rs.fragments.LocationFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of the shop in the "shop_data" extra, with the shop on a LocationFragment map.
 * Tapping the address opens LocationActivity at the shop.
 */
public class ShopDeatailsActivity extends SherlockFragmentActivity implements View.OnClickListener {

    /**
     * Kept as a field because onClick later reads the shop's coordinates and name.
     */
    ShopDto shopDto;
    Button btnBack;
    TextView tvAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar shows only the inflated back-button view; its home icon and title are
        // turned off below.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        View absView = LayoutInflater.from(this).inflate(R.layout.abs_layout_back, null);
        btnBack = (Button) absView.findViewById(R.id.bt_abs_back);
        btnBack.setOnClickListener(this);
        actionBar.setCustomView(absView);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        setContentView(R.layout.activity_shop_details);
        // The extra must be present, since every line that follows calls getters on shopDto.
        shopDto = (ShopDto) getIntent().getSerializableExtra("shop_data");

        ((TextView) findViewById(R.id.tv_shop_details_name)).setText(shopDto.getBusiness_name());
        ((TextView) findViewById(R.id.tv_shop_details_phone)).setText(shopDto.getPhone_number());
        tvAddress = (TextView) findViewById(R.id.tv_shop_details_address);
        // The parts are joined with single spaces; by Java string concatenation a null part
        // appears as the text "null".
        tvAddress.setText(shopDto.getAddress() + " " + shopDto.getCity() + " "
                + shopDto.getState() + " " + shopDto.getCountry());
        tvAddress.setOnClickListener(this);
        TextView tvDistance = (TextView) findViewById(R.id.tv_shop_details_distance);
        // A missing distance hides the view instead of leaving an empty line.
        if (shopDto.getDistance() != null)
            tvDistance.setText(getString(R.string.txt_shop_details_distance, shopDto.getDistance()));
        else
            tvDistance.setVisibility(View.GONE);
        // The category is a decimal string used as an index into sp_cateogry: "2" shows the
        // array's third entry. It must parse and fall inside the array. A null category leaves the
        // layout's own text.
        if (shopDto.getCategory() != null)
            ((TextView) findViewById(R.id.tv_shop_details_category)).setText(getResources()
                    .getStringArray(R.array.sp_cateogry)[Integer.parseInt(shopDto.getCategory())]);

        // A null URL or a failed load shows store_empty_icon. Images are cached in memory and on
        // disk and drawn with corners rounded by 5.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.store_empty_icon)
                .showImageOnFail(R.drawable.store_empty_icon)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
        // getImageUrl gives null when there is no logo or its JSON can't be read, and the
        // empty-URI option then shows the placeholder.
        ImageLoader.getInstance().displayImage(getImageUrl(shopDto.getLogo()),
                (ImageView) findViewById(R.id.iv_shop_details_logo), options);

        // Only on first creation: on recreation the saved fragment is re-added, and adding here as
        // well would give the frame a second map.
        if (savedInstanceState == null) {
            List<ShopDto> shopDtos = new ArrayList<ShopDto>();
            shopDtos.add(shopDto);
            ShopDtoList shopDtoList = new ShopDtoList();
            shopDtoList.setShopDtos(shopDtos);
            Bundle arguments = new Bundle();
            // LocationFragment is given a list, so this one shop travels as a single-item
            // ShopDtoList under "shop_list".
            arguments.putSerializable("shop_list", shopDtoList);
            LocationFragment fragment = new LocationFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_shop_details_map, fragment).commit();
        }
    }

    /** The logo field is JSON text with one address per size; the header size is 149x149. */
    private String getImageUrl(String logo) {
        try {
            // JSONObject.getString throws when the key is missing, so text that is not an object
            // or lacks the 149x149 key is logged and yields null.
            if (logo != null)
                return new JSONObject(logo).getString("149x149");
        } catch (JSONException e) {
            Log.e("error", e.getMessage());
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.equals(btnBack))
            finish();
        if (view.equals(tvAddress)) {
            Intent intent = new Intent(this, LocationActivity.class);
            // A shop without readable coordinates has no place to show.
            try {
                // Catching RuntimeException covers both null coordinates (NullPointerException)
                // and text that is not a number (NumberFormatException). Either one ignores the
                // click.
                intent.putExtra("lati", Double.parseDouble(shopDto.getLatitude()));
                intent.putExtra("longi", Double.parseDouble(shopDto.getLongitude()));
            } catch (RuntimeException e) {
                Log.e("location", "" + e);
                return;
            }
            intent.putExtra("place", shopDto.getBusiness_name());
            startActivity(intent);
        }
    }
}
