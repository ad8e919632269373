uniform vec2 u_Scale;
uniform vec2 u_Offset;
attribute vec4 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;

void main() {
	// The screen shows a window onto the picture. A bitmap's top row is t = 0, so t is turned
	// over to keep the picture upright.
	vec2 window = a_TexCoord * u_Scale + u_Offset;
	v_TexCoord = vec2(window.x, 1.0 - window.y);
	gl_Position = a_Position;
}
