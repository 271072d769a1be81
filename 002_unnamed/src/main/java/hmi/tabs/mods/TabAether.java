package hmi.tabs.mods;

import hmi.tabs.TabSmelting;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseMod;
import unnamed.Enchantment;
import unnamed.Frozen;
import unnamed.ItemStack;
import unnamed.ModLoader;
import unnamed.ModRegistry;

public class TabAether extends TabSmelting
{
	/**
	 * Holds Enchantment and Frozen entries read by reflection; stays null if the field lookup
	 * fails.
	 */
	private List recipesComplete;
	
	/**
	 * Create a new instance of the tab
	 * @param tabCreator The instance of the mod creating this tab
	 * @param class1 The class which holds the list of recipes
	 * @param fuels Fuels to be shown on this tab
	 * @param texturePath Path to the background texture
	 * @param tabBlock Registry of the block to be shown in the tab
	 */
	public TabAether( BaseMod tabCreator, Class class1, ArrayList fuels, String texturePath, ModRegistry tabBlock )
	{
		// No recipe list goes to the superclass; this tab builds its rows from recipesComplete
		// instead.
		super( tabCreator, null, fuels, texturePath, tabBlock );

		try
		{
			// Reads field index 0 of class1 with no instance, so that field must be static and
			// hold a List.
			recipesComplete = (List)ModLoader.getPrivateValue( class1, null, 0 );
		}
		catch( NoSuchFieldException e )
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public ItemStack[][] getItems( int index, ItemStack filter )
	{
		ItemStack[][] items = super.getItems( index, filter );
		// Sets the third stack's count to the power needed divided by 500, rounded up: 1250 gives
		// 3 and 500 gives 1. The first matching entry wins.
		for( ItemStack[] recipe : items )
		{
			if( recipe == null || recipe[0] == null )
				continue;
			for( Object obj : recipesComplete )
			{
				if( obj instanceof Enchantment )
				{
					Enchantment enchant = (Enchantment)obj;
					if( recipe[0].isItemEqual( enchant.enchantTo ) && recipe[1].isItemEqual( enchant.enchantFrom ) )
					{
						recipe[2] = new ItemStack( recipe[2].getItem(),
																						(int)Math.ceil( enchant.enchantPowerNeeded / 500. ) );
						break;
					}
				}
				else if( obj instanceof Frozen )
				{
					Frozen froze = (Frozen)obj;
					if( recipe[0].isItemEqual( froze.frozenTo ) && recipe[1].isItemEqual( froze.frozenFrom ) )
					{
						recipe[2] = new ItemStack( recipe[2].getItem(),
																						(int)Math.ceil( froze.frozenPowerNeeded / 500. ) );
						break;
					}
				}
			}
			
		}
		return items;
	}
	
	@Override
	public void updateRecipes( ItemStack filter, Boolean getUses )
	{
		recipes.clear();
		lastIndex = 0;
		for( Object obj : recipesComplete )
		{
			ItemStack input = null, output = null;
			if( obj instanceof Enchantment )
			{
				input = ((Enchantment)obj).enchantFrom;
				output = ((Enchantment)obj).enchantTo;
			}
			else if( obj instanceof Frozen )
			{
				input = ((Frozen)obj).frozenFrom;
				output = ((Frozen)obj).frozenTo;
			}
			
			// The input takes the filter's damage value before matching.
			if( filter != null )
			{
				input = input.copy();
				input.setItemDamage( filter.getItemDamage() );
			}
			
			// With no filter every entry matches. Uses match on input id, otherwise on output id.
			// Damage must also equal the filter's, unless the output has negative damage or is not
			// damageable.
			if( filter == null || ( getUses && input.itemID == filter.itemID && ( ( output.getItemDamage() == filter.getItemDamage() ) || !( output.getItemDamage() >= 0 && output.isDamageable() ) ) ) || ( !getUses && output.itemID == filter.itemID && ( ( output.getItemDamage() == filter.getItemDamage() ) || !( output.getItemDamage() >= 0 && output.isDamageable() ) ) ) )
				recipes.add( new ItemStack[ ] {
						output, input
				} );
		}
		
		// If this tab is the tab for the block we are looking for uses for, re-run the recipe WITHOUT our block filter
		if( recipes.size() == 0 && getUses && filter.itemID == getTabItem().itemID && filter.getItemDamage() == getTabItem().getItemDamage() )
			updateRecipes( null, getUses );
		
		// Set after any rerun so it counts the final list.
		size = recipes.size();
	}
}
