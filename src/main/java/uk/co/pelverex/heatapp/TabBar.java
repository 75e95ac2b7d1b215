package uk.co.pelverex.heatapp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import uk.co.pelverex.heatapp.comms.zone.Zone;

public class TabBar extends TabActivity {

	private TabHost tabHost;
	private int moduleType;
/*
 * this adds the favorites tab
 * */
	private void addFavoritesTab()
	{
		Intent intent = new Intent(this, FavoritesMenu.class);
		intent.putExtra("ModuleType",moduleType);

		TabHost.TabSpec spec1=tabHost.newTabSpec("Favorites");
		View tabViewLayout;
		tabViewLayout = LayoutInflater.from(this).inflate(R.layout.tab_indicator,getTabWidget(),false);
		TextView title = (TextView) tabViewLayout.findViewById(R.id.title);
		title.setText(R.string.tab_fav);
		ImageView icon = (ImageView) tabViewLayout.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_favorites);
		spec1.setIndicator(tabViewLayout);
		spec1.setContent(intent);
		tabHost.addTab(spec1);
	}
	/*
	 * this adds the programs tab
	 * */
	private void addProgramsTab()
	{
		Intent intent = new Intent(this, ProgramsMain.class);
		intent.putExtra("ModuleType",moduleType);
		TabHost.TabSpec spec2=tabHost.newTabSpec("Programms");
		View tabViewLayout;
		tabViewLayout = LayoutInflater.from(this).inflate(R.layout.tab_indicator,getTabWidget(),false);
		TextView title = (TextView) tabViewLayout.findViewById(R.id.title);
		title.setText(R.string.tab_programms);
		ImageView icon = (ImageView) tabViewLayout.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_programms);
		spec2.setIndicator(tabViewLayout);
		spec2.setContent(intent);	
		tabHost.addTab(spec2);
	}
	/*
	 * this adds the configuration tab
	 * */
	private void addConfigurationTab()
	{
		Intent intent = new Intent(this, Configuration.class);
		intent.putExtra("ModuleType",moduleType);
		TabHost.TabSpec spec3=tabHost.newTabSpec("Configuration");
		View tabViewLayout;
		tabViewLayout = LayoutInflater.from(this).inflate(R.layout.tab_indicator,getTabWidget(),false);
		TextView title = (TextView) tabViewLayout.findViewById(R.id.title);
		title.setText(R.string.tab_conf);
		ImageView icon = (ImageView) tabViewLayout.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_settings);
		spec3.setIndicator(tabViewLayout);
		spec3.setContent(intent);
		tabHost.addTab(spec3);
	}
	/**
	 * this adds the zones tab
	 */
	private void addZonesTab()
	{
		Intent intent = new Intent(this, MenuSelectZone.class);
		intent.putExtra("ModuleType",moduleType);
		TabHost.TabSpec spec4=tabHost.newTabSpec("Zones");
		View tabViewLayout;
		tabViewLayout = LayoutInflater.from(this).inflate(R.layout.tab_indicator,getTabWidget(),false);
		TextView title = (TextView) tabViewLayout.findViewById(R.id.title);
		title.setText(R.string.tab_zones);
		ImageView icon = (ImageView) tabViewLayout.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_zones);
		spec4.setIndicator(tabViewLayout);
		spec4.setContent(intent);
		tabHost.addTab(spec4);
	}
	/**
	 * this adds the consumption tab, a zone selection opened in consumption mode
	 */
	private void addConsumptionTab()
	{
		Intent intent = new Intent(this, MenuSelectZone.class);
		intent.putExtra("ModuleType",moduleType);
		intent.putExtra("consumption",true);
		TabHost.TabSpec spec5=tabHost.newTabSpec("consumption");
		View tabViewLayout;
		tabViewLayout = LayoutInflater.from(this).inflate(R.layout.tab_indicator,getTabWidget(),false);
		TextView title = (TextView) tabViewLayout.findViewById(R.id.title);
		title.setText(R.string.tab_consumption);// tab_consumption
		ImageView icon = (ImageView) tabViewLayout.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_graph);
		spec5.setIndicator(tabViewLayout);
		spec5.setContent(intent);
		tabHost.addTab(spec5);
	}
	/**
	 * this method handles the new instance creation of the screen
	 * depends on the module received in the intent it will make the tabs visible or not.
	 * @param savedInstanceState
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tabs);
    	// Get any launch configuration info

		// read the moduleType stored in the intent, if it is not on the intent (has not been provided) we can't continue
		moduleType = getIntent().getIntExtra("ModuleType",-1);
		if(moduleType==-1)
		{
			finish();
			return;
		}
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        //Set the title of the screen with a TextView
        TextView title=(TextView) findViewById(R.id.textTitle);
        Zone.setTitleForType(moduleType, title);
        
        tabHost = getTabHost();
    	getResources();
		// module type 199 gets the consumption tab instead of the favorites tab
		if (moduleType!=199)
		{
			addFavoritesTab();
		}
		addZonesTab();
		addProgramsTab();
		if (moduleType==199)
		{		
			addConsumptionTab();
		}
        addConfigurationTab();
		if(moduleType==199){
			tabHost.setCurrentTab(0);
		}else{
			tabHost.setCurrentTab(1);
		}
        
    }
}
