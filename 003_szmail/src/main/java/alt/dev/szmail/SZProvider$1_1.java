package alt.dev.szmail;

class SZProvider$1_1 {

SZProvider$1_1() {
  super();
}

}
