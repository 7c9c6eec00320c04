package melnoRa.neu;

/** Kind of the selected workspace object; the name is also its help key. */
public enum SelTree { Kategorie, Test, TestQuestion, SubQuestion, Question }
