/*
 * Builds a recipe browser tab from the global crafting manager's recipe list, keeping only recipes
 * that use more than nine ingredients. It also places the first slot at a fixed position and
 * allows the recipe setup button only when the open screen is the plane crafting screen.
 */
package hmi.tabs.mods;

import hmi.tabs.TabCrafting;

import java.util.ArrayList;

import unnamed.BaseMod;
import unnamed.CraftingManager;
import unnamed.CraftingRecipe;
import unnamed.GuiPlaneCrafting;
import unnamed.GuiScreen;
import unnamed.ItemStack;
import unnamed.mod_Planes;

public class TabPlanes extends TabCrafting
{
	public TabPlanes( BaseMod tabCreator )
	{
		super(
					tabCreator,
					16,
					new ArrayList( CraftingManager.getInstance().getRecipeList() ),
					mod_Planes.planeWorkbench,
					"/gui/planeCrafting.png",
					128, 56,
					24, 16,
					92, 46,
					5
					);
		// Drops every recipe with nine or fewer ingredients, so recipes that fit an ordinary 3x3
		// grid are not listed here.
		for( int i = 0; i < recipesComplete.size(); i++ )
			if( ( (CraftingRecipe)recipesComplete.get( i ) ).getIngredientCount() <= 9 )
			{
				recipesComplete.remove( i );
				// Stepping back one index re-checks the element that shifted into the removed
				// position; without it, adjacent small recipes would be skipped.
				i--;
			}
		
		slots[0] = new Integer[ ] { 110, 23 };
	}
	
	@Override
	public Boolean drawSetupRecipeButton( GuiScreen parent, ItemStack[] recipeItems )
	{
		if( parent instanceof GuiPlaneCrafting )
			return true;
		return false;
	}
}
