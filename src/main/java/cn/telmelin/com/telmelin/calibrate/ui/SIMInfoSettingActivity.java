/*
 * Shows four linked spinners: the province chosen drives the city list, and the operator chosen
 * drives the brand list. Each dependent list is reloaded from the calib database only when its
 * parent's position changes. initViews stores the wanted city and brand before its first select
 * calls, so each dependent list can preselect them as it loads. onClick writes the chosen city's
 * area code and name, the operator name and the brand code under per-SIM keys, then may start a
 * cloud calibration before finishing.
 */
package cn.telmelin.com.telmelin.calibrate.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import cn.telmelin.com.telmelin.BaseActivity;
import cn.telmelin.com.telmelin.calibrate.cloud.CloudCalibrateManager;
import cn.telmelin.com.telmelin.calibrate.location.City;
import cn.telmelin.com.telmelin.calibrate.location.CommonLocation;
import cn.telmelin.com.telmelin.calibrate.location.LocationDatabase;
import cn.telmelin.com.telmelin.calibrate.location.LocationResolver;
import cn.telmelin.com.telmelin.calibrate.location.PhoneNumberInfo;
import cn.telmelin.com.telmelin.calibrate.location.Province;
import cn.telmelin.com.telmelin.calibrate.operator.OperatorCodes;
import cn.telmelin.com.telmelin.calibrate.operator.QueryCodeLookup;
import cn.telmelin.com.telmelin.calibrate.sim.LocatorFactory;
import cn.telmelin.com.telmelin.calibrate.utils.CalibrateDataStore;
import cn.telmelin.com.telmelin.calibrate.utils.CalibrateUtils;
import cn.telmelin.com.telmelin.calibrate.utils.SparseArrayParcelable;

import com.cmcm.flowmonitor_cn.R;

/**
 * The SIM's province, city, operator and brand, chosen from the calib database and saved under
 * the keys CalibrationManager reads (area_code, city, operator_name, brand). The choices start
 * from the saved ones, else from the SIM's own number and operator. With calibrate set, saving
 * starts a calibration.
 */
public class SIMInfoSettingActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private int simId;
    private boolean calibrate;
    private int source;
    private Spinner provinceSpinner, citySpinner, operatorSpinner, brandSpinner;
    private SparseArrayParcelable<Province> provinces;
    private SparseArrayParcelable<City> cities = new SparseArrayParcelable<City>();
    private SparseArrayParcelable<String> brands = new SparseArrayParcelable<String>();
    /**
     * Positions whose dependent lists are currently loaded; -1 makes the first selection of either
     * spinner load its list.
     */
    private int shownProvince = -1, shownOperator = -1;
    /**
     * City and brand to preselect once their lists load; both must be set before the first select
     * call in initViews.
     */
    private String wantedCity;
    private int wantedBrand;

    /**
     * initViews reads these extras back; missing ones default to 0 or false.
     */
    public static void start(Activity activity, int simId, boolean calibrate, int source) {
        Intent intent = new Intent(activity, SIMInfoSettingActivity.class);
        intent.putExtra("sim_id", simId);
        intent.putExtra("calibrate", calibrate);
        intent.putExtra(":source", source);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_info_setting);
        // Must run after setContentView, because initViews looks up the spinners and the save
        // button in that layout.
        initViews();
        setTitleText(getString(R.string.calib_sim_info_title));
    }

    @Override
    protected void initViews() {
        super.initViews();
        simId = getIntent().getIntExtra("sim_id", 0);
        calibrate = getIntent().getBooleanExtra("calibrate", false);
        source = getIntent().getIntExtra(":source", 0);
        provinceSpinner = (Spinner) findViewById(R.id.calib_province);
        citySpinner = (Spinner) findViewById(R.id.calib_city);
        operatorSpinner = (Spinner) findViewById(R.id.calib_operator);
        brandSpinner = (Spinner) findViewById(R.id.calib_brand);
        findViewById(R.id.calib_save).setOnClickListener(this);

        CalibrateDataStore store = CalibrateDataStore.get(this);
        LocationDatabase db = LocationDatabase.getInstance(this);
        String savedCity = store.getString(CalibrateUtils.buildKey("city", simId));
        // A saved city name wins; otherwise the location is resolved from the SIM's line-1 number,
        // which TelephonyUtils may return as null.
        CommonLocation location = savedCity != null ? db.findLocationByName(savedCity)
                : LocationResolver.resolveLocation(this, new PhoneNumberInfo(this, LocatorFactory.getSimProvider(this).getLine1Number(simId)));
        String operator = store.getString(CalibrateUtils.buildKey("operator_name", simId));
        if (operator == null) {
            operator = LocationResolver.getOperatorName(this, simId);
        }
        // Reads 0 when no brand is saved; indexOfKey(0) then usually misses, so the brand spinner
        // falls back to its first entry.
        wantedBrand = store.getInt(CalibrateUtils.buildKey("brand", simId));

        provinces = db.loadProvinces();
        provinceSpinner.setAdapter(adapter(this, provinces));
        Province province = location == null ? null : db.findProvinceByName(location.getProvince());
        wantedCity = location == null ? null : location.getCity();
        // indexOfKey returns a negative value for an id not in the list, and Math.max turns that
        // into the first province.
        select(provinceSpinner, province == null ? 0 : Math.max(0, provinces.indexOfKey(province.getId())));

        List<String> operators = new ArrayList<String>();
        for (String name : OperatorCodes.NAMES) {
            operators.add(name);
        }
        operatorSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, operators));
        // lookup gives 0 for an unknown or null name, so 0 - 1 is clamped to the first operator.
        select(operatorSpinner, Math.max(0, OperatorCodes.lookup(operator) - 1));

        // Listeners are attached only after the explicit selects; a later callback for the same
        // position is skipped by the shown* checks.
        provinceSpinner.setOnItemSelectedListener(this);
        operatorSpinner.setOnItemSelectedListener(this);
    }

    /** Selects the item and fills the spinner that depends on it at once. */
    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Called directly because no listener is attached yet during initViews; the view is null,
        // which onItemSelected never reads.
        onItemSelected(spinner, null, position, 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The size check covers an empty province table, where select still passes position 0.
        if (parent == provinceSpinner && position != shownProvince && position < provinces.size()) {
            shownProvince = position;
            cities = LocationDatabase.getInstance(this).loadCities(provinces.keyAt(position));
            citySpinner.setAdapter(adapter(this, cities));
            // There is no break, so if several cities share the wanted name, the last match stays
            // selected.
            for (int i = 0; i < cities.size(); i++) {
                if (cities.valueAt(i).getName().equals(wantedCity)) {
                    citySpinner.setSelection(i);
                }
            }
        } else if (parent == operatorSpinner && position != shownOperator) {
            shownOperator = position;
            brands = QueryCodeLookup.loadBrands(this, OperatorCodes.NAMES[position]);
            brandSpinner.setAdapter(adapter(this, brands));
            // A wanted brand that is not in this operator's list selects the first brand.
            brandSpinner.setSelection(Math.max(0, brands.indexOfKey(wantedBrand)));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Adds values in key order, so adapter position i matches valueAt(i) and keyAt(i); onClick
     * relies on this to map positions back to rows and brand codes.
     */
    private static <T> ArrayAdapter<T> adapter(Context context, SparseArray<T> rows) {
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < rows.size(); i++) {
            items.add(rows.valueAt(i));
        }
        return new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items);
    }

    @Override
    public void onClick(View v) {
        int cityPos = citySpinner.getSelectedItemPosition();
        int brandPos = brandSpinner.getSelectedItemPosition();
        // Saves nothing when a list is empty or has no selection, where getSelectedItemPosition
        // gives -1.
        if (cityPos < 0 || cityPos >= cities.size() || brandPos < 0 || brandPos >= brands.size()) {
            return;
        }
        City city = cities.valueAt(cityPos);
        CalibrateDataStore store = CalibrateDataStore.get(this);
        store.putString(CalibrateUtils.buildKey("area_code", simId), city.getAreaCode());
        store.putString(CalibrateUtils.buildKey("city", simId), city.getName());
        // shownOperator was set by the select call in initViews, so it is always a valid index
        // into NAMES here.
        store.putString(CalibrateUtils.buildKey("operator_name", simId), OperatorCodes.NAMES[shownOperator]);
        store.putInt(CalibrateUtils.buildKey("brand", simId), brands.keyAt(brandPos));
        setResult(RESULT_OK);
        if (calibrate) {
            // apply updates the in-memory preferences at once, so the calibration started here
            // already sees the values just saved.
            CloudCalibrateManager.getInstance(this).startCalibrate(simId, source);
        }
        finish();
    }
}
