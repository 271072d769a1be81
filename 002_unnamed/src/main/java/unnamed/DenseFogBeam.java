/*
 * Draws a full-screen fog overlay whose opacity is lowered wherever a 33x33x33 light volume around
 * a field origin reports lamp light, so lit areas stay clear. Callers may call captureCamera
 * during world rendering to store the matrices, then render later; otherwise render reads the live
 * matrices. render lazily builds the shader program through available, copies the current depth
 * buffer into a texture on unit 0, and uploads the light volume to a 3D texture on unit 1 only
 * when the field or its rebuild count changes. GL state it changes is restored afterwards.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.util.vector.Matrix4f;

import veil.survival.LightField;

/**
 * Renders emitted lamp light as a real 3D clear-fog beam in the far depth range.
 */
public final class DenseFogBeam
{
	/**
	 * The quad is already given in clip coordinates from -1 to 1, so the vertex stage passes
	 * positions through unchanged.
	 */
	private static final String VERTEX =
					"#version 120\n"
					+ "void main() { gl_Position = gl_Vertex; }\n";
	/**
	 * Per pixel: reads scene depth, unprojects to eye space, then to world space, and nudges the
	 * point 0.08 toward the camera before picking its volume cell (offset by 16 so the field
	 * origin maps to cell 16). Sky pixels (depth at or above 0.99999) and cells outside 0..32 get
	 * no reveal. A stored level of 15 gives reveal 1 and zero alpha; level 6 gives 0.4, so alpha
	 * keeps 60%. smoothstep fades fog in from 1 to 5 units from the eye.
	 */
	private static final String FRAGMENT =
					"#version 120\n"
					+ "uniform sampler2D worldDepth;\n"
					+ "uniform sampler3D lampLight;\n"
					+ "uniform mat4 inverseProjection;\n"
					+ "uniform mat4 inverseModelview;\n"
					+ "uniform vec3 cameraOrigin;\n"
					+ "uniform vec2 viewport;\n"
					+ "uniform vec3 fieldOrigin;\n"
					+ "uniform vec3 fogColor;\n"
					+ "uniform float fogStrength;\n"
					+ "void main() {\n"
					+ "  vec2 uv = gl_FragCoord.xy / viewport;\n"
					+ "  float depth = texture2D(worldDepth, uv).r;\n"
					+ "  vec4 point = inverseProjection * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);\n"
					+ "  vec3 eye = point.xyz / point.w;\n"
					+ "  float reveal = 0.0;\n"
					+ "  if (depth < 0.99999) {\n"
					+ "    vec3 world = (inverseModelview * vec4(eye, 1.0)).xyz + cameraOrigin;\n"
					+ "    vec3 camera = (inverseModelview * vec4(0.0, 0.0, 0.0, 1.0)).xyz + cameraOrigin;\n"
					+ "    vec3 probe = world + normalize(camera - world) * 0.08;\n"
					+ "    vec3 cell = floor(probe) - fieldOrigin + vec3(16.0);\n"
					+ "    if (all(greaterThanEqual(cell, vec3(0.0))) && all(lessThan(cell, vec3(33.0)))) {\n"
					+ "      float level = texture3D(lampLight, (cell.yzx + vec3(0.5)) / 33.0).r * 255.0;\n"
					+ "      reveal = clamp(level / 15.0, 0.0, 1.0);\n"
					+ "    }\n"
					+ "  }\n"
					+ "  float outside = smoothstep(1.0, 5.0, length(eye));\n"
					+ "  gl_FragColor = vec4(fogColor, outside * (1.0 - reveal) * fogStrength);\n"
					+ "}\n";
	private static int program, depthTexture, lightTexture, width, height;
	public static long renderedFrames;
	private static int worldDepth, lampLight, inverseProjection, inverseModelview, cameraOrigin,
					viewport, fieldOrigin, fogColor, fogStrength;
	/**
	 * Identity of the last uploaded field and its rebuild counter; together they decide whether
	 * the 3D texture must be refilled.
	 */
	private static LightField uploadedField; private static long uploadedRebuild;
	/**
	 * Once set, this stays true, so a failed compile or missing OpenGL 2.0 disables the effect
	 * without retrying.
	 */
	private static boolean unavailable;
	private static final FloatBuffer projection = BufferUtils.createFloatBuffer( 16 ),
					modelview = BufferUtils.createFloatBuffer( 16 ),
					worldProjection = BufferUtils.createFloatBuffer( 16 ),
					worldModelview = BufferUtils.createFloatBuffer( 16 );
	/**
	 * One-shot flag: render consumes it, so captured matrices apply to a single render call.
	 */
	private static boolean cameraCaptured;
	private static final FloatBuffer inverse = BufferUtils.createFloatBuffer( 16 ),
					inverseView = BufferUtils.createFloatBuffer( 16 );
	/**
	 * One byte per cell of the 33-cell cube, 35937 bytes in all.
	 */
	private static final ByteBuffer volume = BufferUtils.createByteBuffer( 33 * 33 * 33 );
	private static final FloatBuffer color = BufferUtils.createFloatBuffer( 16 );
	/**
	 * Only the first four values (x, y, width, height) of the viewport query are read.
	 */
	private static final IntBuffer bounds = BufferUtils.createIntBuffer( 16 );

	private DenseFogBeam()
	{
	}

	/** Records the current projection and modelview matrices for the next render. */
	public static void captureCamera()
	{
		// clear resets the position so the query fills from index 0; render rewinds before
		// reading.
		worldProjection.clear(); GL11.glGetFloat( GL11.GL_PROJECTION_MATRIX, worldProjection);
		worldModelview.clear(); GL11.glGetFloat( GL11.GL_MODELVIEW_MATRIX, worldModelview);
		cameraCaptured = true;
	}
	/**
	 * Returns 0 after logging and deleting the shader when compilation fails.
	 */
	private static int shader( int type, String source )
	{
		int shader = GL20.glCreateShader( type );
		GL20.glShaderSource( shader, source );
		GL20.glCompileShader( shader );
		if( GL20.glGetShaderi( shader, GL20.GL_COMPILE_STATUS ) == 0 )
		{
			System.err.println( "Dense fog beam shader: " + GL20.glGetShaderInfoLog( shader, 2048 ) );
			GL20.glDeleteShader( shader );
			return 0;
		}
		return shader;
	}
	/**
	 * Builds and links the program on first use and caches it; later calls return true while the
	 * program still exists.
	 */
	public static boolean available()
	{
		if( unavailable ) return false;
		if( program != 0 && GL20.glIsProgram( program ) ) return true;
		if( !GLContext.getCapabilities().OpenGL20 ) { unavailable = true; return false; }
		int vertex = shader( GL20.GL_VERTEX_SHADER, VERTEX );
		int fragment = shader( GL20.GL_FRAGMENT_SHADER, FRAGMENT );
		// Deletes whichever stage did compile before giving up.
		if( vertex == 0 || fragment == 0 ) { if( vertex != 0 ) GL20.glDeleteShader( vertex ); if( fragment != 0 ) GL20.glDeleteShader( fragment ); unavailable = true; return false; }
		int linked = GL20.glCreateProgram();
		GL20.glAttachShader( linked, vertex );
		GL20.glAttachShader( linked, fragment );
		GL20.glLinkProgram( linked );
		// Deleting after linking is allowed; attached shaders are only freed with the program.
		GL20.glDeleteShader( vertex );
		GL20.glDeleteShader( fragment );
		if( GL20.glGetProgrami( linked, GL20.GL_LINK_STATUS ) == 0 )
		{
			System.err.println( "Dense fog beam program: " + GL20.glGetProgramInfoLog( linked, 2048 ) );
			GL20.glDeleteProgram( linked );
			unavailable = true;
			return false;
		}
		program = linked;
		worldDepth = GL20.glGetUniformLocation( linked, "worldDepth" );
		lampLight = GL20.glGetUniformLocation( linked, "lampLight" );
		inverseProjection = GL20.glGetUniformLocation( linked, "inverseProjection" );
		inverseModelview = GL20.glGetUniformLocation( linked, "inverseModelview" );
		cameraOrigin = GL20.glGetUniformLocation( linked, "cameraOrigin" );
		viewport = GL20.glGetUniformLocation( linked, "viewport" );
		fieldOrigin = GL20.glGetUniformLocation( linked, "fieldOrigin" );
		fogColor = GL20.glGetUniformLocation( linked, "fogColor" );
		fogStrength = GL20.glGetUniformLocation( linked, "fogStrength" );
		return true;
	}

	/** Keeps a generation-matched visibility volume resident in texture unit 1. */
	private static void lightTexture( LightField field )
	{
		// If the texture was lost or never made, a new one is created and uploadedField is cleared
		// so the upload below always runs.
		if( lightTexture != 0 && GL11.glIsTexture( lightTexture ) )
			GL11.glBindTexture( GL12.GL_TEXTURE_3D, lightTexture );
		else
		{
			lightTexture = GL11.glGenTextures();
			uploadedField = null;
			GL11.glBindTexture( GL12.GL_TEXTURE_3D, lightTexture );
			GL11.glTexParameteri( GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST );
			GL11.glTexParameteri( GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST );
			GL11.glTexParameteri( GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE );
			GL11.glTexParameteri( GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE );
			GL11.glTexParameteri( GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE );
			// Allocates storage only; the data is filled by glTexSubImage3D.
			GL12.glTexImage3D( GL12.GL_TEXTURE_3D, 0, GL11.GL_LUMINANCE, 33, 33, 33, 0, GL11.GL_LUMINANCE, GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null );
		}
		// Skips the upload when the same field object is unchanged since the last rebuild.
		if( uploadedField == field && uploadedRebuild == field.rebuilds ) return;
		volume.clear();
		// x outermost, then z, with y innermost: y becomes the texture's s axis, z t and x r,
		// which is why the shader samples with cell.yzx. Values are truncated to bytes; the shader
		// rescales by 255 and expects 0 to 15.
		for( int x = -16; x <= 16; x++ ) for( int z = -16; z <= 16; z++ ) for( int y = -16; y <= 16; y++ )
			volume.put( (byte)field.at( field.x + x, field.y + y, field.z + z ) );
		volume.flip();
		// Rows are 33 bytes, not a multiple of the default 4-byte alignment, so alignment 1 is set
		// for the upload and restored even if it throws.
		int alignment = GL11.glGetInteger( GL11.GL_UNPACK_ALIGNMENT );
		GL11.glPixelStorei( GL11.GL_UNPACK_ALIGNMENT, 1 );
		try { GL12.glTexSubImage3D( GL12.GL_TEXTURE_3D, 0, 0, 0, 0, 33, 33, 33, GL11.GL_LUMINANCE, GL11.GL_UNSIGNED_BYTE, volume ); }
		finally { GL11.glPixelStorei( GL11.GL_UNPACK_ALIGNMENT, alignment ); }
		uploadedField = field; uploadedRebuild = field.rebuilds;
	}

	/** Binds the depth copy texture, recreating it when the viewport size changes. */
	private static void texture( int width, int height )
	{
		// Reuses the existing depth texture when the viewport size is unchanged; otherwise the old
		// one is deleted and a new one allocated.
		if( depthTexture != 0 && GL11.glIsTexture( depthTexture ) && DenseFogBeam.width == width && DenseFogBeam.height == height ) { GL11.glBindTexture( GL11.GL_TEXTURE_2D, depthTexture ); return; }
		if( depthTexture != 0 && GL11.glIsTexture( depthTexture ) ) GL11.glDeleteTextures( depthTexture );
		depthTexture = GL11.glGenTextures();
		DenseFogBeam.width = width;
		DenseFogBeam.height = height;
		GL11.glBindTexture( GL11.GL_TEXTURE_2D, depthTexture );
		GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST );
		GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST );
		GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE );
		GL11.glTexParameteri( GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE );
		// A depth-format texture lets glCopyTexSubImage2D copy the depth buffer rather than
		// colour.
		GL11.glTexImage2D( GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (ByteBuffer)null );
	}

	/** Draws the screen-space clear-fog pass without changing the scene depth target. */
	public static void render( LightField field ) { render( field, 0.0F, 0.0F, 0.0F, 1.0F ); }
	public static void render( LightField field, float cameraX, float cameraY, float cameraZ ) { render( field, cameraX, cameraY, cameraZ, 1.0F ); }
	public static void render( LightField field, float cameraX, float cameraY, float cameraZ, float fogAmount )
	{
		// Zero or negative fog strength draws nothing.
		if( fogAmount <= 0.0F ) return;
		if( !available() ) return;
		bounds.clear(); GL11.glGetInteger( GL11.GL_VIEWPORT, bounds );
		int x = bounds.get( 0 ), y = bounds.get( 1 ), viewWidth = bounds.get( 2 ), viewHeight = bounds.get( 3 );
		if( viewWidth <= 0 || viewHeight <= 0 ) return;
		// The flag is reset before any early return, so a skipped frame still discards the
		// captured matrices.
		boolean worldCamera = cameraCaptured; cameraCaptured = false;
		projection.clear();
		if( worldCamera ) { worldProjection.rewind(); projection.put( worldProjection ); projection.flip(); }
		else { GL11.glGetFloat( GL11.GL_PROJECTION_MATRIX, projection ); projection.rewind(); }
		Matrix4f projectionMatrix = new Matrix4f();
		projectionMatrix.load( projection );
		Matrix4f inverseProjectionMatrix = Matrix4f.invert( projectionMatrix, new Matrix4f() );
		// A singular projection cannot be unprojected, so the pass is skipped.
		if( inverseProjectionMatrix == null ) return;
		inverse.clear(); inverseProjectionMatrix.store( inverse ); inverse.flip();
		modelview.clear();
		if( worldCamera ) { worldModelview.rewind(); modelview.put( worldModelview ); modelview.flip(); }
		else { GL11.glGetFloat( GL11.GL_MODELVIEW_MATRIX, modelview ); modelview.rewind(); }
		Matrix4f modelviewMatrix = new Matrix4f();
		modelviewMatrix.load( modelview );
		Matrix4f inverseModelviewMatrix = Matrix4f.invert( modelviewMatrix, new Matrix4f() );
		if( inverseModelviewMatrix == null ) return;
		inverseView.clear(); inverseModelviewMatrix.store( inverseView ); inverseView.flip();
		// The fog colour comes from the fixed-function fog state set by the scene.
		color.clear(); GL11.glGetFloat( GL11.GL_FOG_COLOR, color );
		// The bound program, active unit and both texture bindings are saved by hand and restored
		// in finally.
		int previousProgram = GL11.glGetInteger( GL20.GL_CURRENT_PROGRAM );
		int previousActiveTexture = GL11.glGetInteger( GL13.GL_ACTIVE_TEXTURE );
		GL13.glActiveTexture( GL13.GL_TEXTURE0 );
		int previousTexture = GL11.glGetInteger( GL11.GL_TEXTURE_BINDING_2D );
		GL13.glActiveTexture( GL13.GL_TEXTURE1 );
		int previousLightTexture = GL11.glGetInteger( GL12.GL_TEXTURE_BINDING_3D );
		GL11.glPushAttrib( GL11.GL_ALL_ATTRIB_BITS );
		try
		{
			// Binds the 3D light texture while unit 1 is active; unit 0 is then used for the depth
			// copy.
			lightTexture( field );
			GL13.glActiveTexture( GL13.GL_TEXTURE0 );
			texture( viewWidth, viewHeight );
			// Copies the viewport's depth into the texture, offset by the viewport's lower-left
			// corner.
			GL11.glCopyTexSubImage2D( GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, viewWidth, viewHeight );
			// Depth test and writes are off so the overlay neither is hidden by nor alters scene
			// depth.
			GL11.glDisable( GL11.GL_DEPTH_TEST );
			GL11.glDepthMask( false );
			GL11.glDisable( GL11.GL_ALPHA_TEST );
			GL11.glDisable( GL11.GL_LIGHTING );
			GL11.glDisable( GL11.GL_FOG );
			GL11.glEnable( GL11.GL_BLEND );
			GL11.glBlendFunc( GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA );
			GL20.glUseProgram( program );
			GL20.glUniform1i( worldDepth, 0 );
			GL20.glUniform1i( lampLight, 1 );
			GL20.glUniformMatrix4( inverseProjection, false, inverse );
			GL20.glUniformMatrix4( inverseModelview, false, inverseView );
			GL20.glUniform3f( cameraOrigin, cameraX, cameraY, cameraZ );
			GL20.glUniform2f( viewport, viewWidth, viewHeight );
			GL20.glUniform3f( fieldOrigin, field.x, field.y, field.z );
			GL20.glUniform3f( fogColor, color.get( 0 ), color.get( 1 ), color.get( 2 ) );
			// Strength above 1 is capped at 1.
			GL20.glUniform1f( fogStrength, Math.min( 1.0F, fogAmount ) );
			// Full-screen quad in clip space; every pixel runs the fragment shader.
			GL11.glBegin( GL11.GL_QUADS );
			GL11.glVertex2f( -1.0F, -1.0F );
			GL11.glVertex2f( 1.0F, -1.0F );
			GL11.glVertex2f( 1.0F, 1.0F );
			GL11.glVertex2f( -1.0F, 1.0F );
			GL11.glEnd();
			renderedFrames++;
		}
		finally
		{
			// Program is restored before popping attributes, then each unit's binding is restored,
			// ending with the original active unit.
			GL20.glUseProgram( previousProgram );
			GL11.glPopAttrib();
			GL13.glActiveTexture( GL13.GL_TEXTURE1 );
			GL11.glBindTexture( GL12.GL_TEXTURE_3D, previousLightTexture );
			GL13.glActiveTexture( GL13.GL_TEXTURE0 );
			GL11.glBindTexture( GL11.GL_TEXTURE_2D, previousTexture );
			GL13.glActiveTexture( previousActiveTexture );
		}
	}
}
