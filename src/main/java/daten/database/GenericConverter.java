/*
 * Converts between Selectable objects and their id strings for JSF select components. getAsString
 * renders the id, and getAsObject finds the matching object among the options the component itself
 * declares, so no database lookup happens here.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItem;
import javax.faces.component.UISelectItems;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

/**
 * Convertiert alle Daten der Datenbank 
 */

@FacesConverter("genericConverter")
public class GenericConverter implements Converter
{
	
	/**
	 * Walks the component's children in order and returns the first option whose id, as a string,
	 * equals value; the value of a UISelectItems child must be a List of Selectable. A failure
	 * inside either kind of child is caught and that child is skipped, and null comes back when
	 * nothing matches.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value)
	{
		Selectable ret = null;

		UIComponent src = component;
	

		if (src !=null) {
			UISelectItems items = null;
			List<UIComponent> childs = src.getChildren();
			if (childs!=null) {
				for(UIComponent ui : childs) {
					if (ui instanceof UISelectItems) {
						try {
							items = (UISelectItems) ui;

							for(Selectable v : (List<Selectable>) items.getValue()) {
								if (value.equals(""+v.getId())) {
									return v;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (ui instanceof UISelectItem) {
						try {
							UISelectItem item = (UISelectItem) ui;
							Selectable val = (Selectable) item.getItemValue();
							if (value.equals(""+val.getId())) return val;
						} catch (Exception e) {

						}
					}
				}
			}
		}

		return ret;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value)
	{
		String ret = "";

		if (value!=null) {
			if (value instanceof Selectable) {

				Selectable m=null;
				m = (Selectable) value;



				if (m!=null) {
					Integer id = m.getId();
					if (id!=null) {
						ret = id.toString();
					}
				}
			}
		}

		return ret;
	}


}
