package mellevex.layout.datasource.pointer;

/** Points at a repeated source of a layout (the rows a data source repeats over). */
public class SourcePointer {
}
