/*
 * Swaps the single recipe producing item 346 in manager.b() for a 3×3 grid built from
 * RodRecipe.ingredient, and gives a filtered copy of a recipe list without outputs 346, 509 and
 * 510.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import veil.crafting.RodRecipe;

public final class VeilRodRecipe {
    private VeilRodRecipe(){}

    public static void install(hk manager){
        List recipes=manager.b();
        int rods=0;
        for(Object item:recipes)if(rod(item))rods++;
        // Checked before any change, so a count other than one leaves the list untouched.
        if(rods!=1)throw new IllegalStateException("Expected one original fishing rod recipe, got "+rods);
        Iterator<?> iterator=recipes.iterator();
        while(iterator.hasNext())if(rod(iterator.next()))iterator.remove();
        iz[] grid=new iz[9];
        for(int i=0;i<grid.length;i++){
            int id=RodRecipe.ingredient(i);
            // An ingredient of 0 leaves that grid cell null.
            if(id!=0)grid[i]=new iz(id,1,0);
        }
        recipes.add(new is(3,3,grid,new iz(346,1,0)));
    }

    private static boolean rod(Object item){
        if(!(item instanceof dt))return false;
        iz output=((dt)item).b();
        return output!=null&&output.c==346;
    }

    public static List visibleRecipes(List recipes){
        List<Object> visible=new ArrayList<Object>(recipes.size());
        for(Object item:recipes){
            iz output=item instanceof dt?((dt)item).b():null;
            // Entries that are not dt, or that have a null output, are kept. The input list is not
            // modified.
            if(output==null||output.c!=346&&output.c!=509&&output.c!=510)visible.add(item);
        }
        return visible;
    }
}
