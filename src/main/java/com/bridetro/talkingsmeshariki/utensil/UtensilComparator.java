package com.bridetro.talkingsmeshariki.utensil;

import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;

import java.util.Comparator;

/**
 * Orders utensils by the price of their UTENSIL product in the catalog, cheapest first, through a
 * raw Comparator that casts both arguments to Utensil.
 */
public class UtensilComparator implements Comparator {

  private final ProductCatalog catalog;

  public UtensilComparator(ProductCatalog catalog) {
    this.catalog = catalog;
  }

  @Override
  public int compare(Object object1, Object object2) {
    return compareUtensils((Utensil) object1, (Utensil) object2);
  }

  public int compareUtensils(Utensil utensil1, Utensil utensil2) {
    int result = 0;
    // Identity check, since Utensil keeps Object.equals. Prices are subtracted, so 199 against 99
    // gives 100 and the second utensil sorts first; equal descriptors give 0.
    if (!utensil1.equals(utensil2)) {
      ProductDescriptor descriptor1 = catalog.getProduct(Category.UTENSIL, utensil1.getName());
      ProductDescriptor descriptor2 = catalog.getProduct(Category.UTENSIL, utensil2.getName());
      if (!descriptor1.equals(descriptor2)) {
        result = descriptor1.getPrice() - descriptor2.getPrice();
      }
    }
    return result;
  }
}
