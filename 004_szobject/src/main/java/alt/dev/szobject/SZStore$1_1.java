package alt.dev.szobject;
